/*
 * Converts an Intel HEX text file into a flat byte image plus per-segment metadata. parseHexFile
 * reads the lines in order, getIhxRecord splits each one into fields at fixed columns, and data
 * bytes go into ihxArray at positions computed by AbsoluteAddress relative to the first linear
 * base seen. Segment bookkeeping is kept in IHX_SegInfo, indexed from 1, and giveRange turns it
 * into a range map. Call parseHexFile first, because ihxArray and giveRange depend on the state it
 * fills.
 */
package com.dranobex.davie.bss.IntelHexConverter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IhxConverter {

  /**
   * Fixed capacity of IHX_SegInfo; once the segment counter passes this value, parsing stops with
   * pass false.
   */
  private static final int NO_OF_SEGMENTS = 75;
  private int NumberOfSegments;
  private final String pathToHexFile;
  private final Map<String, String> SegmentInfoMap = new HashMap<String, String>();
  /**
   * Base subtracted from linear addresses so the byte image starts at the first segment; -1 means
   * no data record has been placed yet.
   */
  long offset = -1;

  /**
   * One parsed line: Segment is set only for 02/04 records, and Address and Data only for the
   * record types getIhxRecord handles.
   */
  static class IHX_record {

    int lenData;
    String Address;
    String Type;
    String Data;

    String Segment;// 02&04
  }

  static class IHX_SegmentInfo {

    long SegmentSize;
    String SegmentStartAddress;
    String SegmentAddress;
    long CheckSumSegment;
    String Type;
  }

  /**
   * A fixed-size list of nulls, so slots can be written with set but not appended with add.
   */
  private final List<IHX_SegmentInfo> IHX_SegInfo = Arrays.asList(new IHX_SegmentInfo[NO_OF_SEGMENTS]);

  public byte[] ihxArray;

  public IhxConverter(String pathToHexFile) {
    this.pathToHexFile = pathToHexFile;
  }

  public Result parseHexFile() throws Throwable {
    BufferedReader br = new BufferedReader(new FileReader(new File(this.pathToHexFile)));
    long SegmentSize = 0;                           //temp var to set the size of current segment
    int NrOfSegments = 1;                           //temp var to set the NrOfsegments (startswith 1 ??)
    long SegmentCheckSum = 0;
    boolean pass = true;                            // fail on the segment check
    boolean WriteSegmentInfo = true;                // 02 or 04 occured; without one the file starts in segment 0000
    ihxArray = new byte[0];
    IHX_SegmentInfo firstSegment = new IHX_SegmentInfo();
    firstSegment.SegmentAddress = "0000";
    firstSegment.Type = "04";
    // Slot 1 is preset as linear segment 0000, so data that comes before any 02/04 record still
    // has an address base.
    this.IHX_SegInfo.set(NrOfSegments, firstSegment);
    try {
      String line;
      while ((line = br.readLine()) != null) {
        IHX_record recIhx = getIhxRecord(line);

        if (recIhx.Type.equalsIgnoreCase("00")) {
          //werte voriges segment auf!

          if (WriteSegmentInfo) {//first data record after a 02/04 record
            // The first data record after a 02/04 record opens a segment: its address becomes the
            // slot's start, and the size and checksum gathered so far go into the previous slot
            // (slot 0 on the first pass).
            IHX_SegmentInfo tempRec = this.IHX_SegInfo.get(NrOfSegments);
            tempRec.SegmentStartAddress = recIhx.Address;
            this.IHX_SegInfo.set(NrOfSegments, tempRec);

            IHX_SegmentInfo tempRecMinusOne = this.IHX_SegInfo.get(NrOfSegments - 1);
            if (tempRecMinusOne == null) {
              tempRecMinusOne = new IHX_SegmentInfo();
            } 
            tempRecMinusOne.SegmentSize = SegmentSize;
            tempRecMinusOne.CheckSumSegment = SegmentCheckSum;
            this.IHX_SegInfo.set(NrOfSegments - 1, tempRecMinusOne);

            //reset
            SegmentSize = 0;
            SegmentCheckSum = 0;
            // From here on, the open segment is at NrOfSegments - 1.
            NrOfSegments++;
            if (offset == -1) {
              // Example: segment address 0800 gives offset 0x08000000, so a record at 0800:0010
              // lands at array position 0x10.
              offset = Long.decode("#" + tempRec.SegmentAddress + "0000");
            } 

            if (NrOfSegments > NO_OF_SEGMENTS) {
              pass = false;
              break;
            } 
            WriteSegmentInfo = false;

          } 

          // Increment SegmentSize
          SegmentSize += recIhx.lenData;

          //target knows segment but needs offset!
          boolean extended = false;
          // For 02 records the segment value is multiplied by 16; otherwise it supplies the upper
          // 16 address bits.
          if (this.IHX_SegInfo.get(NrOfSegments - 1).Type.equalsIgnoreCase("02")) {
            extended = true;
          } 

          int position = (int) AbsoluteAddress(this.IHX_SegInfo.get(NrOfSegments - 1).SegmentAddress, recIhx.Address, extended, offset);

          // Parse the data bytes and add them to the segment checksum
          int[] tempByteArray = new int[recIhx.lenData];

          for (int i = 0; i < recIhx.lenData; i++) {

            // Each byte is two hex digits, and the "#" prefix makes decode read them as hex.
            String ByteValue = recIhx.Data.substring((i * 2), (i * 2) + 2);
            int val = Integer.decode("#" + ByteValue);
            tempByteArray[i] = val;
            SegmentCheckSum += val;
          } 

          this.putDataInArray(tempByteArray, position);
        } 

        //<end>
        if (recIhx.Type.equalsIgnoreCase("01")) {
          //werte voriges segment auf!
          IHX_SegmentInfo tempRec = this.IHX_SegInfo.get(NrOfSegments - 1);
          // The end record stores the open segment's running totals and stops reading, so any
          // lines after it are ignored.
          tempRec.SegmentSize = SegmentSize;
          tempRec.CheckSumSegment = SegmentCheckSum;
          this.IHX_SegInfo.set(NrOfSegments - 1, tempRec);
          break;
        } 

        // A 02 or 04 record only notes the new base in the next slot, and the next data record
        // opens the segment. Back-to-back base records therefore overwrite the same slot.
        if (recIhx.Type.equalsIgnoreCase("02")) {
          IHX_SegmentInfo tempRec = this.IHX_SegInfo.get(NrOfSegments);
          if (tempRec == null) {
            tempRec = new IHX_SegmentInfo();
          } 

          tempRec.SegmentAddress = recIhx.Segment;
          tempRec.Type = recIhx.Type;
          this.IHX_SegInfo.set(NrOfSegments, tempRec);
          WriteSegmentInfo = true;
        } 

        if (recIhx.Type.equalsIgnoreCase("04")) {
          IHX_SegmentInfo tempRec = this.IHX_SegInfo.get(NrOfSegments);
          if (tempRec == null) {
            tempRec = new IHX_SegmentInfo();
          } 

          tempRec.SegmentAddress = recIhx.Segment;
          tempRec.Type = recIhx.Type;
          this.IHX_SegInfo.set(NrOfSegments, tempRec);
          WriteSegmentInfo = true;
        } 
      } //EOF
      // This line is reached only without an exception; otherwise NumberOfSegments keeps its
      // earlier value.
      NumberOfSegments = NrOfSegments - 1;

    } catch (Exception e) {
      // Malformed lines, such as short strings or bad hex, throw here; the data gathered so far is
      // still returned, with pass false.
      pass = false;
    } catch (Throwable e) {
      // ignored, the result collected so far is still returned
    } 
    br.close();

    return new Result(giveRange(), ihxArray, pass);
  }

  /**
   * Example: ext with segment 1000 and offset 0010 gives 0x10000 + 0x10 = 0x10010. Linear with
   * 0001 and 0010 gives 0x10010 minus base. base is not used for ext.
   */
  private long AbsoluteAddress(String Segment,
      String Offset,
      boolean ext,
      long base) {
    if (ext) {
      return Long.decode("#" + Segment + "0")
          + Long.decode("#" + Offset);
    } else {
      return Long.decode("#" + Segment + "0000")
          + Long.decode("#" + Offset) - base;
    } 
  }

  /**
   * Columns after the leading colon: length 1-2, address 3-6, type 7-8, data from 9. Types other
   * than 00, 01, 02 and 04 leave every field but Type unset.
   */
  private IHX_record getIhxRecord(String line) {

    //Extracts the type  in the Processed string
    int lenRecType = 2;
    int lenRecLen = 2;
    int lenSAddress = 4;
    int start = 0;
    int end = 0;

    IHX_record rec = new IHX_record();

    // 3. Read the record type field. (HEXDATA[7:8])
    start = lenRecLen + lenSAddress + 1;
    end = start + lenRecType;

    rec.Type = line.substring(start, end);
    if (rec.Type.equalsIgnoreCase("00")) {
      // 1. Read  the record length field. (HEXDATA[1:2])
      rec.lenData = Integer.decode("#" + line.substring(1, lenRecLen + 1));
      // 2. Read the address from the record. (Incorp 2 bytes) (HEXDATA[3:4], HEXDATA[5:6])
      start = lenRecLen + 1;
      end = start + lenSAddress;

      rec.Address = line.substring(start, end);
      // 4. Save the data bytes (which start at HEXDATA[9])
      start = lenRecLen + lenSAddress + lenRecType + 1;
      end = start + rec.lenData * 2;
      rec.Data = line.substring(start, end);
    }

    if (rec.Type.equalsIgnoreCase("01")) {
      rec.lenData = 0;
      rec.Address = "0000";
      rec.Data = "00";
    }

    if (rec.Type.equalsIgnoreCase("02")) {
      // 1. Read  the record length field. (HEXDATA[1:2])
      rec.lenData = Integer.decode("#" + line.substring(1, lenRecLen + 1));
      rec.Address = "0000";
      // 4. Save the segment bytes (which start at HEXDATA[9])
      start = lenRecLen + lenSAddress + lenRecType + 1;
      end = start + rec.lenData * 2;
      // Segment takes the whole data field, normally two bytes written as four hex digits.
      rec.Segment = line.substring(start, end);
    }

    if (rec.Type.equalsIgnoreCase("04")) {
      // 1. Read  the record length field. (HEXDATA[1:2])
      rec.lenData = Integer.decode("#" + line.substring(1, lenRecLen + 1));
      rec.Address = "0000";
      // 4. Save the segment bytes (which start at HEXDATA[9])
      start = lenRecLen + lenSAddress + lenRecType + 1;
      end = start + rec.lenData * 2;
      rec.Segment = line.substring(start, end);
    }
    return rec;
  }

  // Get Ranges - Returns a map from "startaddress#length" of each code
  // segment to its checksum, plus the "offset" entry
  public Map<String, String> giveRange() {
    // Segments start at slot 1; slot 0 only receives the empty totals from before the first
    // segment.
    for (int i = 1; i <= NumberOfSegments; i++) {
      long StartAddress = 0;
      boolean extendedAddress = false;

      if (this.IHX_SegInfo.get(i).Type.equalsIgnoreCase("02")) {
        extendedAddress = true;
      } 

      // base is 0 here, so the keys hold absolute addresses, unlike the positions in ihxArray.
      StartAddress = AbsoluteAddress(this.IHX_SegInfo.get(i).SegmentAddress, this.IHX_SegInfo.get(i).SegmentStartAddress, extendedAddress, 0);

      long length = this.IHX_SegInfo.get(i).SegmentSize;
      long crc = this.IHX_SegInfo.get(i).CheckSumSegment;

      // Example: a 0x20-byte segment at 0x010000 with byte sum 0x12345 gives key 010000#000020 and
      // value 2345. SegmentInfoMap is a field, so entries from earlier calls remain.
      SegmentInfoMap.put(String.format("%06X", StartAddress) + "#" + String.format("%06X", length),
          String.format("%04X", crc & 0xFFFF));
    } 
    SegmentInfoMap.put("offset", String.format("%06X", offset));

    return SegmentInfoMap;
  }

  private void putDataInArray(int[] ba,
      int position) {
    int ArraySize = ihxArray.length;
    int InsertSize = ba.length;
    int MaxSetPosition = position + InsertSize;
    if (ba.length > 31 && ba[31] == 0xF3) {
      System.out.println();
    } 

    // Growing the array pads the new space with 0xFF, so gaps between records read as 0xFF; writes
    // into existing space overwrite earlier bytes.
    if (MaxSetPosition > ArraySize) {
      byte[] temp = new byte[MaxSetPosition];
      Arrays.fill(temp, (byte) 0xFF);
      System.arraycopy(ihxArray, 0, temp, 0, ArraySize);

      for (int i = 0; i < InsertSize; i++) {
        temp[i + position] = (byte) ba[i];
      } 
      ihxArray = temp;
    } else {
      for (int i = 0; i < InsertSize; i++) {
        ihxArray[i + position] = (byte) ba[i];
      } 
    } 
  }

  public static void main(String[] args) throws IOException {
    // Parses a fixed path and fetches the results without using them.
    IhxConverter ihxc = new IhxConverter("C:\\files\\IhxConverter\\2.hex");
    Result r = null;
    try {
      r = ihxc.parseHexFile();
    } catch (Throwable e) {
      e.printStackTrace();
      return;
    } 

    byte[] f = r.getBinfile();
    r.getMetaInfo();
  }
}
