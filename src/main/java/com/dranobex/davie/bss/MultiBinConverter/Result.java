/*
 * Holds a conversion outcome: '#'-joined bin file names, hex start addresses and hex lengths, plus
 * the file count, which run sets to -1 on failure.
 */
package com.dranobex.davie.bss.MultiBinConverter;

public class Result {

	
	private String NameOfBinFiles = "";
	private String AdressStart = "";
	private String LengthSegments = ""; 
	private int nrOfFiles = 0;
	
	

	
	public Result(String BinFileNames, String StartAdresses, String SegmentLengthString, int NrOfFiles)
	{
		NameOfBinFiles = BinFileNames;
		AdressStart = StartAdresses;
		LengthSegments = SegmentLengthString;
		nrOfFiles = NrOfFiles;
	}
	
	public String getNameOfBinFiles() {
		return NameOfBinFiles;
	}
	public String getAdressStart() {
		return AdressStart;
	}
	public String getLengthSegments() {
		return LengthSegments;
	}
	public int getNrOfFiles() {
		return nrOfFiles;
	}
	
	
	
}
