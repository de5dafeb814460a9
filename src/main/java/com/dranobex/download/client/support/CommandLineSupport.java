package com.dranobex.download.client.support;

import com.dranobex.download.client.exception.CommandLineException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class CommandLineSupport {
	
	private static final Logger logger = LoggerFactory.getLogger(CommandLineSupport.class);
	
	public static final String PROCESS_NAME_CANNOT_BE_NULL_OR_EMPTY = "Process name cannot be null or empty";	
	private static final String ERROR_TO_EXECUTE_COMMAND = "Error to execute command: ";
	/**
	 * Start-Process with -Verb runas asks for elevation and does not wait for the child. Each %s
	 * sits inside single quotes.
	 */
	private static final String START_PROCESS_WITH_ELEVATED_RIGHTS_COMMAND_LINE = "powershell.exe -Command \"Start-Process -WindowStyle hidden '%s' -ArgumentList '%s' -Verb runas\"";

	private Runtime runtime;

	public CommandLineSupport() {
		this(Runtime.getRuntime());
	}

	/**
	 * exec calls use this Runtime. startNewProcess and runExecutableAndReturnExitCode use
	 * ProcessBuilder and bypass it.
	 */
	public CommandLineSupport(Runtime runtime) {
		this.runtime = runtime;
	}

	public List<String> runPromptCommand(String command) throws CommandLineException {
		String fullCommand = "cmd.exe /C " + command;
		logger.trace("Running: {}", fullCommand);
		List<String> response = new ArrayList<>();
		try {
			Process cmdProcess = runtime.exec(fullCommand);
			// Stdout is read on a thread of its own while the process is waited on, so much output
			// does not block it on a full pipe. After 2 minutes the process is ended and it throws.
			Thread stdoutReader = new Thread(() -> {
				try {
					readResponse(response, cmdProcess);
				} catch (IOException e) {
					logger.error(ERROR_TO_EXECUTE_COMMAND + command, e);
				}
			});
			stdoutReader.start();
			if (!cmdProcess.waitFor(2, TimeUnit.MINUTES)) {
				cmdProcess.destroyForcibly();
				cmdProcess.getOutputStream().close();
				cmdProcess.getErrorStream().close();
				throw new CommandLineException(ERROR_TO_EXECUTE_COMMAND + command + ". Reason: timeout (2min).");
			}

			// Stderr is checked first. Any stderr line throws, whatever the exit code.
			readErrorLinesAndThrowExceptionIfNecessary(command, cmdProcess);
			stdoutReader.join();

		} catch (IOException e) {
			throw new CommandLineException(ERROR_TO_EXECUTE_COMMAND + command, e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the list is returned as filled so far.
			Thread.currentThread().interrupt();
		}
		return response;
	}

	private void readResponse(List<String> response, Process cmdProcess) throws IOException {
		try (BufferedReader stdout = new BufferedReader(new InputStreamReader(cmdProcess.getInputStream()))) {
			stdout.lines().forEach(line -> {
				// Blank stdout lines are dropped.
				if (StringUtils.isNotBlank(line)) {
					response.add(line);
				}
			});
		}
	}

	public String runPowershell(String command) throws CommandLineException {
		String fullCommand = "powershell.exe " + command;
		logger.trace("Runnning: {}", fullCommand);
		StringBuilder sb = new StringBuilder();
		try {
			Process powerShellProcess = runtime.exec(fullCommand);
			// Closing stdin gives PowerShell end of input, so it does not wait for more input.
			powerShellProcess.getOutputStream().close();
			// Stdout is read on a thread of its own while stderr is read here, so neither pipe
			// fills up and blocks PowerShell.
			Thread stdoutReader = new Thread(() -> {
				try (BufferedReader stdout = new BufferedReader(new InputStreamReader(powerShellProcess.getInputStream()))) {
					// Lines are trimmed and joined with no separator, so " a " and " b " become "ab".
					stdout.lines().forEach(line -> sb.append(line.trim()));
				} catch (IOException e) {
					logger.error(ERROR_TO_EXECUTE_COMMAND + command, e);
				}
			});
			stdoutReader.start();

			readErrorLinesAndThrowExceptionIfNecessary(command, powerShellProcess);
			stdoutReader.join();

		} catch (IOException e) {
			throw new CommandLineException(ERROR_TO_EXECUTE_COMMAND + command, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return sb.toString();
	}

	/**
	 * Start a new process. Use this method to start a process that you don't care
	 * about the exit code.
	 * 
	 */
	public void startNewProcess(String directory, String command) throws CommandLineException {
		logger.debug("Starting process: {}\\{}", directory, command);
		try {
			File dir = new File(directory);
			// The directory is checked before start. The process is not waited on.
			if (!dir.exists() || !dir.isDirectory()) {
				throw new CommandLineException("Invalid directory: " + directory);
			}
			// With a single argument, the whole command string is the program name and is not
			// split into arguments.
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			processBuilder.directory(dir);
			processBuilder.start();
		} catch (Exception e) {
			throw new CommandLineException("Error to start process: " + directory + "\\" + command, e);
		}
	}

	/**
	 * Start a new process and returns the exit code.
	 * 
	 */
	public int startNewProcessAndReturnExitCode(String command) throws CommandLineException {
		logger.debug("Starting process: {}", command);
		try {
			Process process = runtime.exec(command);
			// Its input is closed and its output read away, so a verbose process does not block on
			// a full pipe. This blocks with no timeout until the process exits.
			process.getOutputStream().close();
			new Thread(() -> discard(process.getInputStream())).start();
			new Thread(() -> discard(process.getErrorStream())).start();
			return process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CommandLineException("Error to start process: " + command, e);
		} catch (Exception e) {
			throw new CommandLineException("Error to start process: " + command, e);
		}
	}
	
	public int runExecutableAndReturnExitCode(String command) {
		logger.debug("Calling executable: {}", command);
		int exitCode = -1;
		try {
			// The quotes keep a path with spaces as one token for cmd. Any failure or interrupt
			// returns -1.
			ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/C", "\"" + command + "\"");
			Process process = processBuilder.start();
			
			exitCode = process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			logger.error("Error to call executable: " + command, e);
		}
		return exitCode;
	}

	/**
	 * Returns 0 when the launch wrote nothing to stderr, not the child's exit code, since
	 * Start-Process does not wait. Returns -2 on any Throwable.
	 */
	public int startProcessWithElevatedRights(String command, String arguments) {
		int exitCode = -1;
		try {
			String fullCommandLine = String.format(START_PROCESS_WITH_ELEVATED_RIGHTS_COMMAND_LINE, command, arguments);
			logger.debug("Trying to start new process: {}", fullCommandLine);
			Process process = runtime.exec(fullCommandLine);
			process.getOutputStream().close();
			
			readErrorLinesAndThrowExceptionIfNecessary(command, process);
			
			exitCode = 0;
		} catch (Throwable e) {
			exitCode = -2;
			logger.error("Error to start process as admin. Command: " + command + ", arguments: " + arguments, e);
		}
		return exitCode;
	}

	// Wherever it's application name with full path or just the name of the executable.
	// e.g. processName = C:\ProgramData\PACCAR\PaccarClient\Download\1.0.0\PaccarClient.msi
	// e.g.	processName.exe = Demo.exe
	public boolean isProcessNameRunningOnWindows(String processName) throws CommandLineException {
		// A blank name fails Spring's Assert with IllegalArgumentException before any command
		// runs.
		Assert.isTrue(StringUtils.isNotBlank(processName), PROCESS_NAME_CANNOT_BE_NULL_OR_EMPTY);
		try {
			// tasklist filters on the image name, so a full path is cut to its file name.
			String imageName = FilenameUtils.getName(processName);
			String command = String.format("tasklist /FO CSV /NH /FI \"IMAGENAME eq %s\"", imageName);
			List<String> outputLine = runPromptCommand(command);
			// Any returned line that contains the image name as a substring counts as running.
			Optional<String> result = outputLine.stream().filter(line -> line.contains(imageName)).findAny();
			boolean isRunning = result.isPresent();
			logger.debug("Is process [{}] is running on Windows: {}", processName, isRunning);
			return isRunning;
		} catch (CommandLineException e) {
			logger.error("Error to check if process [" + processName + "] is running on Windows.", e);
			throw e;
		}
	}
	
	private static void discard(InputStream stream) {
		try (stream) {
			stream.transferTo(OutputStream.nullOutputStream());
		} catch (IOException e) {
			logger.debug("Process output ended", e);
		}
	}

	/**
	 * This reads stderr to its end. Even warning lines count as failure.
	 */
	private void readErrorLinesAndThrowExceptionIfNecessary(String command, Process process) throws CommandLineException, IOException {
		try (BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
			List<String> errorLines = stderr.lines().collect(Collectors.toList());
			if(!errorLines.isEmpty()) {
				logger.error("Process error output:");
				errorLines.forEach(logger::error);
				throw new CommandLineException(ERROR_TO_EXECUTE_COMMAND + command);
			}
		}
	}

}
