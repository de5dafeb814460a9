/*
 * Converts an Intel HEX image into one binary file per memory block, using an index table stored
 * inside the image to locate the blocks. run drives a fixed order of stages. readFileInfo scans
 * the header lines before the first record for the index table address and byte order, and
 * ReadHexFile fills the shared data buffer. extractInfoFRomFileAndStore then walks the index table
 * in that buffer into the block arrays, and writeToBinAndWriteToDisk writes each block plus a
 * small address text file. The stages share state only through instance fields, and the outcome is
 * reported as '#'-joined strings in a Result.
 */
package com.dranobex.davie.bss.MultiBinConverter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

public class MultiBinConverter 
{
	//exit codes
	private static final int ResultsInvalidExtendedSegmanteAddress = 2;
  	private static final int ResultsInvalidSegmentedExecutionStartAddress = 3;
  	private static final int ResultsInvalidExtendedLinearAddress = 4;
  	private static final int ResultsInvalidExecutionStartAddress = 5;
  	private static final boolean errorOccurred = false;
  	boolean Logging = false;
  	/**
  	 * Flat image of the HEX file indexed by absolute address; it is sized in the constructor, so
  	 * any record addressed beyond it throws inside ReadHexFile.
  	 */
  	byte[] data = null;	
    private static final int ResultSuccess = 16;
  	
  	/**
  	 * Hex text of the index table address taken from the header; extractInfoFRomFileAndStore
  	 * parses it in base 16.
  	 */
  	String startAddress = "";
	boolean isBigEndian = false;
  	String filestring = "";
  	
  	/**
  	 * Values decoded from the index table; the three arrays hold one entry per block, in table
  	 * order.
  	 */
  	int numberOfSections = 0;
  	int BDSAddressPtr = 0;
  	int BDSAddress = 0;
  	int dataSize = 0;
  	int numBlocks  = 0;
  	int MemoryBlocksAddressLength = 0;
  	int address = 0;
  	int[] MemoryBlockStartAddress = null;
  	int[] MemoryBlockSize = null;
  	int[] SegmentContentLength = null;
  	

  	public String getBinFileNames() {
		return BinFileNames;
	}

	public String getStartAddresses() {
		return StartAddresses;
	}

	public String getSegmentLengthString() {
		return SegmentLengthString;
	}

	public int getNrOfFiles() {
		return NrOfFiles;
	}

	/**
	 * Published by writeToBinAndWriteToDisk; until it completes these stay empty and NrOfFiles
	 * stays 0, because numBlocks is still 0 when this initializer runs.
	 */
	String BinFileNames = "";
  	String StartAddresses = "";
  	String SegmentLengthString = "";
	int NrOfFiles = numBlocks;
  	
  	public MultiBinConverter(boolean logging)
  	{
  		// 104857600 bytes (100 MiB) per instance, zero filled, so addresses no record writes read
  		// back as 0.
  		data = new byte[104857600];
  		Logging = logging;
  		
  	}
  	
  	
  	
  	/**
  	 * Opens the file twice because the header scan stops at the first record and the reader cannot
  	 * rewind. Any failure before writing returns ("", "", "", -1). The final Result is built from
  	 * the published fields, so if writing fails those fields keep their earlier values.
  	 */
  	public Result run(String HexFile)
  	{
  		filestring = HexFile;
  		Log("***** Start multi bin ******");
  		BufferedReader br = openFile(HexFile);
  		if (br == null) return new Result("", "", "", -1);
  		
  		readFileInfo(br);
  		closeFile(br);
  		
  		int i = 0;
  		br = openFile(HexFile);
  		if (br == null) return new Result("", "", "", -1);
  		i = ReadHexFile(br);	
  		closeFile(br);
  		if (i == ResultSuccess) Log("hex file read succesfully");
  		else 
  		{
  			Log("hex file NOT read succesfully exit code: " + Integer.toString(i));
  			return new Result("", "", "", -1);
  		}
  			
  		
  		i = extractInfoFRomFileAndStore();
  		if (i == -1) return  new Result("", "", "", -1);
  		
  		
  		writeToBinAndWriteToDisk();
  		
  		
  		return new Result(this.getBinFileNames(), this.getStartAddresses(), this.getSegmentLengthString(), this.getNrOfFiles());
  	
  	}
  	
  	/**
  	 * Appends one line per call when logging is on, reopening the file each time. Once the file
  	 * exceeds 20000 bytes it is deleted and recreated before the write, and every exception is
  	 * swallowed so logging never stops a conversion.
  	 */
  	void Log(String s)
  	{
		 if (Logging == false) return;
		 
		  File dir = new File("C:\\debug\\");
		  File file = new File("C:/debug/Multibin.log");
		  
		  try 
		  {
			  if (dir.exists())    //create directory if not exist
			  {
				  if(file.exists())      //create file if not exist
				  {
					  if(file.canWrite())
					  {
						  if (file.length() > 20000)  // Max 20000 bytes
						  {
							  file.delete();
							  file.createNewFile();
						  }
					  }
				  }
				  else
				  {
					  file.delete();
					  file.createNewFile();
				  }
			  }
			  else
			  {
				  dir.mkdir();
				  file.delete();
				  file.createNewFile();
			  }

			  FileWriter printWt = new FileWriter(file,true);
			  BufferedWriter out = new BufferedWriter(printWt);
			  out.write(s + "\n");
			  
			  out.close();
			  printWt.close();
		  }
		  catch (Exception e)
		  {}
	}
	
    /**
     * Parses two hex digits and keeps the low 8 bits, e.g. "FF" gives 255 and then the byte -1.
     */
    byte ToByte(String s) 
    {
        int t = Integer.parseInt(s, 16);
        return (byte)(t&0xff);    // convert unsigned to signed
    }
	
    
    /**
     * Bytes 12 34 56 78 give 0x12345678 when bigEndian is true and 0x78563412 when it is false. An
     * address outside data throws.
     */
    int get4ByteDataValue(int address, boolean bigEndian)
    {
        if (bigEndian)
        {
                return ((0xFF & data[address]) << 24)   | ((0xFF & data[address + 1]) << 16)|
                                ((0xFF & data[address + 2]) <<  8) |  (0xFF & data[address + 3]); 
        }
        else
        {
                return (0xFF & data[address]) | ((0xFF & data[address + 1]) << 8)|
                                ((0xFF & data[address + 2]) <<  16) |  ((0xFF & data[address + 3]) << 24); 
        }
    }


    /**
     * Bytes 12 34 give 0x1234 when bigEndian is true and 0x3412 otherwise; the result is always 0
     * to 65535.
     */
    int Get2ByteDataValue(int address, boolean bigEndian)
    {
        if (bigEndian)
        {
                return ((0xFF & data[address]) << 8) | (0xFF & data[address + 1]); 
        }
        else
        {
                return (0xFF & data[address]) | ((0xFF & data[address + 1]) << 8); 
        }
    }

	/**
	 * Reports failure as false instead of throwing, so the caller can stop; the try-with-resources
	 * closes the stream on both paths.
	 */
	boolean writeToFile(byte[] aInput, String aOutputFileName)
	{
		try (OutputStream output = new BufferedOutputStream(new FileOutputStream(aOutputFileName)))
		{
			output.write(aInput);
			
			Log(aOutputFileName + " written");
			return true;
		}
		catch (FileNotFoundException ex)
		{
			Log(aOutputFileName + " not found");
			return false;
		}
		catch(IOException ex){
			Log(aOutputFileName + " file error");
			return false;
		}
	}
	
	/**
	 * Returns null on any open failure, which run checks; a non-null reader must be handed to
	 * closeFile afterwards.
	 */
	BufferedReader openFile(String PathAndFile)
	{
		
		  File file = new File(PathAndFile);
		  FileReader fr = null;
		  
		  try 
		  {
			  fr = new FileReader(file);
		  } 
		  catch (FileNotFoundException e) 
		  {
			  Log(PathAndFile + " not found");
			  return null;
		  }
		  catch (Exception e) 
		  {
			  Log(PathAndFile + " exception " + e);
			  return null;
		  }
		  
		  Log(PathAndFile + " opended");
		  
		  return new BufferedReader(fr);
	}
	
	void closeFile(BufferedReader br)
	{
		try
		  {
			  br.close();
		  }
		  catch (Exception e)
		  {
			  Log("close file error: " + e);
		  }
		
	}
	
	
	/**
	 * Reads only header lines and stops at the first line that starts with ':'. Once a line
	 * containing "<byte_order>" has been seen, that line or any later one containing "BigEndian"
	 * switches to big endian, and nothing switches it back.
	 */
	private void readFileInfo(BufferedReader br)
	{
		String temp = "";		
		
		int pos, startPos, len;
		boolean addressInfoFound, startDataFound, byteOrder=false;
    	
    	try 
    	{
			while ((temp = br.readLine()) != null) 
			{
				pos = temp.indexOf("<index_table_address>");
				if (pos != -1) 
                {
                    addressInfoFound = true;
                } 
                else 
                {
                    addressInfoFound = false;
                }
							
				startDataFound = (temp.indexOf(":") == 0 ? true : false);
				
				if(temp.indexOf("<byte_order>") > -1)
				{
					byteOrder=true;
				}
				
				if(temp.indexOf("BigEndian") > -1 && byteOrder)
				{
					isBigEndian=true;
				}

				if (addressInfoFound) 
				{
					// The address is the text between the tag and the next '<', e.g.
					// "<index_table_address>1F000</index_table_address>" yields "1F000".
					startPos = pos + "<index_table_address>".length();
					len = temp.indexOf("<", startPos) - startPos;
					startAddress = temp.substring(startPos, startPos + len);
				}
				
				if (startDataFound == true)
				{
					break; // we have acquired all the data info we need so we break it here
				}
			}
			
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
			Log("file info read error: " + e);
		}
		
	}
	
  	/**
  	 * Parses Intel HEX records of the form ":LLAAAATT" followed by LL data bytes; lines not
  	 * starting with ':' are skipped. Only an end of file record gives ResultSuccess. Running out
  	 * of input without one gives -1, as does any exception, such as a bad hex digit or an address
  	 * past the buffer.
  	 */
  	public int ReadHexFile(BufferedReader hexbr) 
    {
  		long ExecutionStartAddress = 0;
  		long ExtendedSegment = 0;
		long ExtendedLinear = 0;

  		int RecordTypesData = 0;
  		int RecordTypesEndOfFile = 1;
  		int RecordTypesExtendedSegmentAddress = 2;
  		int RecordTypesStartSegmentAddress = 3;
  		int RecordTypesExtendedLinearAddress = 4;
  		int RecordTypesStartLinearAdress = 5;
  		int RecordTypesUnknown = 255;
  			
  		
  		
        String temp = "";
        long length = 0;
        long address = 0;	
        int type = 0;
        
        try 
    	{
			while ((temp = hexbr.readLine()) != null) 
			{
				if (temp.indexOf(":") ==0)
				{
					length = Long.parseLong(temp.substring(1, 3), 16);
					// E.g. offset 0x0010 after a linear base of 0x80000 gives 0x80010; each base
					// persists until a record of its own type replaces it.
					address = Long.parseLong(temp.substring(3, 7), 16) + ExtendedSegment + ExtendedLinear;
					type = Integer.parseInt(temp.substring(7, 9),16); 

					switch (type) 
					{
						case 0: // Data
							// Each byte comes from two hex characters counted from column 9, e.g.
							// n=2 reads columns 13 and 14.
							for (int n = 0; n < length; n++) 
							{
								String s = temp.substring(n * 2 + 9, n * 2 + 11);
								data[(int)(address + n)] = ToByte(s);
							}
							break;
							
						case 1: //End of File
							return ResultSuccess;
							
	                    case 2: // Extended Segment Address
	                    	if (length == 2)
	                    	{
	                    		ExtendedSegment = 0L;
	                    		for (int n = 0; n < length; n++) 
		                        {
		                        	String s = temp.substring(n * 2 + 9, n * 2 + 11);
		                        	ExtendedSegment = (ExtendedSegment << 8) + (ToByte(s) & 0xFF);
		                        }
	                    		// The segment base is the 16-bit value times 16, e.g. 0x1000 gives
	                    		// 0x10000.
	                    		ExtendedSegment = ExtendedSegment << 4;
	                    	}
	                    	else
	                    	{
	                        	Log("Hex read error: ResultsInvalidExtendedSegmanteAddress");
	                        	return ResultsInvalidExtendedSegmanteAddress;
	                    	}
	                    	break;
	                    	
	                    case 3: // Start Segment Address
	                    	if (length == 4)
	                    	{
		                        ExecutionStartAddress = 0L;
		                        for (int n = 0; n < length; n++) 
		                        {
		                        	String s = temp.substring(n * 2 + 9, n * 2 + 11);
		                        	ExecutionStartAddress = (ExecutionStartAddress << 8) + ToByte(s);
		                        }
	                    	}
	                    	else
	                    	{
	                        	Log("Hex read error: ResultsInvalidSegmentedExecutionStartAddress");
	                        	return ResultsInvalidSegmentedExecutionStartAddress;
	                    	}
	                    	break;
	                    	
	                    case 4: // Extended linear address
	                    	if (length == 2)
	                    	{
		                        ExtendedLinear = 0L;
		                        for (int n = 0; n < length; n++) 
		                        {
		                        	String s = temp.substring(n * 2 + 9, n * 2 + 11);
		                        	ExtendedLinear = (ExtendedLinear << 8) + ToByte(s);
		                        }
	                    		// The linear base is the value shifted 16 bits and then cut to its
	                    		// low 24 bits, e.g. 0x0008 gives 0x80000 while 0x0100 gives 0.
	                    		ExtendedLinear = ExtendedLinear << 16;
	                    		ExtendedLinear = ExtendedLinear & 0xFFFFFF;
	                    	}
	                    	else
	                    	{
	                        	Log("Hex read error: ResultsInvalidExtendedLinearAddress");
	                        	return ResultsInvalidExtendedLinearAddress;
	                    	}
	                    	break;
	                    	
	                    case 5: // Start Linear Address
	                    	if (length == 4)
	                    	{
		                        ExecutionStartAddress = 0L;
		                        for (int n = 0; n < length; n++) 
		                        {
		                        	String s = temp.substring(n * 2 + 9, n * 2 + 11);
		                        	ExecutionStartAddress = (ExecutionStartAddress << 8) + ToByte(s);
		                        }
	                    	}
	                    	else
	                    	{
	                        	Log("Hex read error: ResultsInvalidExecutionStartAddress");
	                        	return ResultsInvalidExecutionStartAddress;
	                    	}
	                        break;
	                    	
	                    default: 
	                    	{
	                    		Log("Hex read error: ResultsUnknownRecordType");
	                        	return RecordTypesUnknown;
	                    	}
					} 
				} 
			} 
    	}
        catch (Exception e)
        {
        	Log("Hex read error: " + e);
        	return -1;
        }

   		Log("Hex read error: General");
   		return -1;
	}
  	
  	

	private int extractInfoFRomFileAndStore()
	{
		try
		{
			// The table begins with a 4-byte section count, and the block table pointer sits 4 + 8
			// bytes per section later, e.g. start 0x1000 with 3 sections gives 0x1000 + 4 + 24 =
			// 0x101C.
			numberOfSections = get4ByteDataValue((int) Long.parseLong(startAddress, 16), isBigEndian);
			
			BDSAddressPtr = (numberOfSections * 8) + 4 + (int) Long.parseLong(startAddress, 16);
			
			BDSAddress = get4ByteDataValue(BDSAddressPtr, isBigEndian);
			
			// At the block table sit a 2-byte data size, the block count at +4 and the address
			// width at +6; the two bytes at +2 are not read, and block start addresses begin at
			// +8.
			dataSize = Get2ByteDataValue(BDSAddress, isBigEndian);
			numBlocks = Get2ByteDataValue(BDSAddress + 4, isBigEndian);
			MemoryBlocksAddressLength = Get2ByteDataValue(BDSAddress + 6, isBigEndian);

			address = BDSAddress + 8;

			MemoryBlockStartAddress = new int[numBlocks];

			for (int i = 0; i < numBlocks; i++) 
			{
				// A width of 2 reads 2-byte entries; any other width value reads 4-byte entries.
				if (MemoryBlocksAddressLength == 2) 
				{
					MemoryBlockStartAddress[i] = Get2ByteDataValue(address, isBigEndian);
					address += 2;
				} 
				else 
				{
					MemoryBlockStartAddress[i] = get4ByteDataValue(address, isBigEndian);
					address += 4;
				}
			}
			
			MemoryBlockSize = new int[numBlocks];
			// Each following list is preceded by its own 2-byte width field, which is applied the
			// same way.
			int MemoryBlockSizeLength = Get2ByteDataValue(address, isBigEndian);
			address += 2;

			for (int i = 0; i < numBlocks; i++) {
				if (MemoryBlockSizeLength == 2) {
					MemoryBlockSize[i] = Get2ByteDataValue(address, isBigEndian);
					address += 2;
				} else {
					MemoryBlockSize[i] = get4ByteDataValue(address, isBigEndian);
					address += 4;
				}
			}
			
			SegmentContentLength = new int[numBlocks];
			int SegmentContentSizeLength = Get2ByteDataValue(address, isBigEndian);
			address += 2;

			for (int i = 0; i < numBlocks; i++) 
			{
				if (SegmentContentSizeLength == 2) 
				{
					SegmentContentLength[i] = Get2ByteDataValue(address, isBigEndian);
					address += 2;
				} 
				else 
				{
					SegmentContentLength[i] = get4ByteDataValue(address, isBigEndian);
					address += 4;
				}
			}
		}
		catch (Exception e)
		{
			// Any read outside the buffer or an unparsable address string lands here as -1, which
			// makes run stop before writing.
			Log("Error extracting info from file.");
			return -1;
		}
		
		return 0;
	}

	private int writeToBinAndWriteToDisk()
	{
		// Strips only the last extension, since the pattern cannot cross '.', '/' or '\\'; e.g.
		// "c:/in/img.hex" gives "c:/in/img", and the blocks become "c:/in/imga.bin",
		// "c:/in/imgb.bin" and so on.
		String fileName = filestring.replaceFirst("\\.[^.\\\\/]*$", "");
		String FileNamesString = "";
		String StartAddressString = "";
		String SegmentContentLengthString = "";
		int blockNr = 0;
		
		try
		{
			try
			{
				for (int i = 0; i < numBlocks; i++) 
				{
					blockNr = i;
					// The size works out to SegmentContentLength[i], so each file holds the
					// content length counted from the block start, not the block size.
					byte[] filedata = new byte[MemoryBlockStartAddress[i] + SegmentContentLength[i] - MemoryBlockStartAddress[i]];

					int f = 0;

					for (int j = MemoryBlockStartAddress[i]; j < MemoryBlockStartAddress[i]	+ SegmentContentLength[i]; j++) 
					{
						filedata[f] = data[j];
						f++;
					}

					// A failed .bin write ends the conversion: no file goes into the result lists.
					if (writeToFile(filedata, fileName + (char) ('a' + i) + ".bin") == false) 
					{
						Log("Bin file error" + fileName + (char) ('a' + i) + ".bin");
						return -1;
					}

					FileNamesString += fileName + (char) ('a' + i) + ".bin";
					// Addresses and lengths are appended as uppercase hex without a prefix, each
					// followed by '#'.
					StartAddressString += Long.toHexString(MemoryBlockStartAddress[i]).toUpperCase();
					SegmentContentLengthString += Long.toHexString(SegmentContentLength[i]).toUpperCase();

					FileNamesString += "#";
					StartAddressString += "#";
					SegmentContentLengthString += "#";
					
					// Records the block range, e.g. start 0x8000 with length 0x100 gives Min=8000
					// and Max=8100; the Max value is not uppercased.
					try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName	+ (char) ('a' + i) + ".txt")))
					{
						out.write("[ECU addresses]\r\n");
						out.write("Min="+ Long.toHexString(MemoryBlockStartAddress[i]).toUpperCase() + "\r\n");
						out.write("Max="+ Long.toHexString(MemoryBlockStartAddress[i] + SegmentContentLength[i]));
					}

					Log(fileName + (char) ('a' + i) + ".txt written \n");
				}
			}
			catch (Exception e)
			{
				Log("Text file error" + fileName + (char) ('a' + blockNr) + ".txt");
				return -1;
			}
			
			// Drops the trailing '#'; with zero blocks the strings are empty, substring throws,
			// and the outer catch returns -1 without publishing anything.
			BinFileNames = FileNamesString .substring(0, FileNamesString.length() - 1);
			StartAddresses = StartAddressString.substring(0, StartAddressString .length() - 1);
			SegmentLengthString = SegmentContentLengthString.substring(0,SegmentContentLengthString.length() - 1);
			NrOfFiles = numBlocks;
			
			Log("Files          : " + BinFileNames);
			Log("Start addresses: " + StartAddresses);
			Log("Length         : " + SegmentLengthString);
			Log("");
			Log("****** End multi bin *******\r\n");
		}
		catch (Exception e)
		{
			Log("Text file error" + fileName + (char) ('a' + blockNr) + ".txt");
			return -1;
		}
		
		return 0;
	}

	 public static void main(String args[]) 
	 {
		// Converts one fixed input file with logging on.
		MultiBinConverter mbc = new MultiBinConverter(true);
		Result r =  mbc.run("c:/files/ECS4/2350030.hex");
		r.getAdressStart();
	 }
	
}
