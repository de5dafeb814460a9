/*
 * Command-line entry point that registers or unregisters a product with the download client
 * service. main takes the RegisterEngine bean from the shared Spring context and passes it with
 * the arguments to run. It then closes the context and exits with the numeric return code. run
 * sends the standard streams to logging, picks a command from the first argument and hands the
 * rest to the matching execute method, which checks flag positions and calls the engine. Every
 * outcome, including an uncaught exception, ends as a ReturnCodes value rather than a thrown
 * error.
 */
package com.dranobex.register;

import com.dranobex.register.product.RegisterConstants;
import com.dranobex.register.product.RegisterEngine;
import com.dranobex.register.support.RegisterMessages;
import com.dranobex.register.support.ReturnCodeMessageFactory;
import com.dranobex.register.support.ReturnCodes;
import com.dranobex.register.support.SpringContext;

import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterMain {

	private static final Logger log = LoggerFactory.getLogger(RegisterMain.class);

	public static void main(String[] args) {
		RegisterEngine registerEngine = SpringContext.getInstance()
				.getContext().getBean(RegisterEngine.class);
		ReturnCodes returnCode = run(args, registerEngine);

		// The context is closed before System.exit because exit does not return, so any code
		// placed after it would never run.
		SpringContext.getInstance().getContext().close();

		System.exit(returnCode.getCode());
	}

	/**
	 * Takes the engine as a parameter and returns a code instead of exiting, so it does not depend
	 * on the Spring context or end the JVM.
	 */
	protected static ReturnCodes run(String[] args, RegisterEngine registerEngine) { 

		ReturnCodes returnCode = ReturnCodes.ERROR_UNEXPECTED;

		try {
		    log.info("==============================================================================");
            // Using STDOUT allows us to get standard output in syslog
			setSystemProperties();

			logJavaVersion();
			
			if (args.length > 0 ) {
			    
			    logInputArguments(args);
			    
			    String command = "";
		        if (args[0] != null) {
		            // Locale.ROOT keeps lowercasing independent of the machine's default locale,
		            // so "-REGISTER" still matches "-register".
		            command = args[0].toLowerCase(Locale.ROOT);
		        }
		        
		        switch (command) {
		        case RegisterConstants.COMMAND_UNREGISTER:
		            returnCode = executeUnregisterCommand(args, registerEngine);
		            break;
                case RegisterConstants.COMMAND_REGISTER:
                    returnCode = executeRegisterCommand(args, registerEngine);
                    break;
                // Any other first argument, including "/?" or a null entry that left command
                // empty, prints the help text and reports SUCCESS.
                default:
                    returnCode = executeHelpCommand();
		        }

                log.info(ReturnCodeMessageFactory.getMessage(returnCode));
                log.debug("Exiting with return code: " + returnCode);
			}
			else {
				returnCode = ReturnCodes.ERROR_USAGE;
				log.debug("No argument provided");
				log.error(ReturnCodeMessageFactory.getMessage(returnCode));
			}
		}
		catch(Exception e) {
			// Any exception thrown by setup, logging or a command becomes ERROR_UNEXPECTED and is
			// logged with its stack trace.
			returnCode = ReturnCodes.ERROR_UNEXPECTED;
			log.error("DRANOBEX Download Client - Error to register product: " + e.getMessage(), e);
		}

		return returnCode;
	}

	private static void logInputArguments(String[] args) {
	    
	    StringBuilder sb = new StringBuilder();

	    sb.append("Calling register with the following arguments: "); 
	    
	    for (String arg : args) {
	        sb.append(arg).append(" "); 
        }
	    
	    log.debug(sb.toString()); 
    }
	
	private static ReturnCodes executeRegisterCommand(String[] args, RegisterEngine registerEngine) {
	    
	    // Flags sit at odd positions with their values right after, eleven entries in all; for
	    // example "-register /c X /uc Y /v 1.0 /l en /p P" gives productCode X at index 2 and
	    // platform P at index 10. The length test comes first so the index reads cannot go out of
	    // range, and extra trailing entries are ignored.
	    if (   args.length < 11
	        || !args[1].equalsIgnoreCase(RegisterConstants.ARGUMENT_CODE) 
	        || !args[3].equalsIgnoreCase(RegisterConstants.ARGUMENT_UPGRADE_CODE) 
	        || !args[5].equalsIgnoreCase(RegisterConstants.ARGUMENT_VERSION) 
	        || !args[7].equalsIgnoreCase(RegisterConstants.ARGUMENT_LANGUAGE) 
	        || !args[9].equalsIgnoreCase(RegisterConstants.ARGUMENT_PLATFORM)) {

            return ReturnCodes.ERROR_ARGUMENTS;
        }
	    
        String productCode = args[2];
        String upgradeCode = args[4];
        String version     = args[6];
        String language    = args[8];
        String platform    = args[10];

        return registerEngine.registerProduct(productCode, version, language, platform, upgradeCode);
	}
	
    private static ReturnCodes executeUnregisterCommand(String[] args, RegisterEngine registerEngine) {
        
        // Accepts exactly "-unregister /c <code>"; any other count, or a flag other than /c (case
        // ignored), returns ERROR_ARGUMENTS.
        if (   args.length != 3 
            || !args[1].equalsIgnoreCase(RegisterConstants.ARGUMENT_CODE)) {

            return ReturnCodes.ERROR_ARGUMENTS;
        }
        
        String productCode = args[2];
        
        return registerEngine.unregisterProduct(productCode);
    }
    
    private static ReturnCodes executeHelpCommand() {
        
        log.info(RegisterMessages.HELP_MESSAGE);
        return ReturnCodes.SUCCESS;
    }

    private static void logJavaVersion() {
		String javaVersion = System.getProperty("java.version");
		String bitMode = System.getProperty("sun.arch.data.model");
		log.debug("Java version: " + javaVersion + ", Bit mode: " + bitMode);
	}


	private static void setSystemProperties() {
		// Using STDOUT allows us to get standard output in syslog
		System.setOut(IoBuilder.forLogger(LogManager.getLogger("system.out")).setLevel(Level.INFO).buildPrintStream());
		System.setErr(IoBuilder.forLogger(LogManager.getLogger("system.err")).setLevel(Level.ERROR).buildPrintStream());

		// Native library search path: the Java home and the Windows system directories
		StringBuilder sb = new StringBuilder();
		// Builds a semicolon-separated list; with windir set to C:\Windows the value is the Java
		// home, then C:\Windows\system32, then C:\Windows, each followed by a semicolon.
		sb.append(System.getProperty("java.home")).append(";");
        sb.append(System.getenv("windir")).append("\\system32").append(";");
        sb.append(System.getenv("windir")).append(";");
        System.setProperty("java.library.path", sb.toString());
	}
}
