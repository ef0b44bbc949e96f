/*
 * Drives a tag reader over a Bluetooth socket with a binary frame protocol. Each frame starts with
 * a length byte equal to its size minus one, then the reader address, a command byte and
 * parameters, and ends with a two-byte checksum from getCRC. The caller assigns _socket and calls
 * connect to open the streams. Each command method then builds a frame, sends it with SendMsg and
 * collects the reply with RecvMsg, or with GetInventoryData for inventory, reading fields from the
 * static RecvBuff. All state is static and shared, so only one command may be in flight at a time.
 */
package com.melrilia.uniplugin_blue;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BTClient {
	
	/**
	 * Must be created and assigned by the caller before connect; a failed connect or a successful
	 * close sets it back to null.
	 */
	public static BluetoothSocket _socket = null;
	public static final String MY_UUID = "00001101-0000-1000-8000-00805F9B34FB";	//唯一标识码
	private static InputStream is;	//输入流，用来接收设备数据
    private static OutputStream os;	//输出流, 用来发送数据到设备
    /**
     * Holds the reply to the last command: SendMsg clears its start, RecvMsg appends to it, and
     * the command methods read the length at [0], the address at [1] and the status at [3].
     */
    private static byte[] RecvBuff = new byte[64*1024];
    /**
     * Count of valid bytes in RecvBuff; RecvMsg compares it with the length byte to spot a
     * complete frame.
     */
    private static int RecvLength=0;
    /**
     * time1 marks the start of a receive loop; GetInventoryData uses time3 as the time of the last
     * frame that passed the checksum.
     */
    private static long time1 = 0, time2= 0 , time3=0;
    /**
     * Reader address put into every outgoing frame after GetReaderInfo; each reply refreshes it
     * from byte [1], and it starts at 0.
     */
    public static byte ComAddr;
    public static long CmdTime = 500;
    public static String tagid = "";
    /**
     * Only a flag kept for callers; connect and close never change it.
     */
    public static boolean DeviceOpen = false;

    public static void SetDeviceOpen(boolean isopen)
    {
        DeviceOpen = isopen;
    }
    public static boolean isDeviceOpen()
    {
        return DeviceOpen;
    }
    //=================================================================
	static public void getCRC(byte[] data, int Len) 
    { 
        // Computes a 16-bit checksum over data[0..Len-1], bit by bit from the least significant
        // end, with a start value of 0xFFFF and polynomial 0x8408. It stores the result low byte
        // first at data[Len] and data[Len+1], so the array needs two free bytes after the body. In
        // a SetPower frame the body is 4 bytes and the checksum lands at [4] and [5].
        int current_crc_value = 0xFFFF; 
        int i;
        for(i=0;i<Len ; i++) 
        { 
            current_crc_value = current_crc_value ^ (data[i] & 0xFF); 
            for(int n=0;n<8;n++) 
            { 
                if ((current_crc_value & 0x01)!=0) 
                { 
                    current_crc_value = (current_crc_value >> 1) ^ 0x8408; 
                } 
                else 
                { 
                    current_crc_value = (current_crc_value >> 1); 
                } 
            } 
        } 
        data[i++] = (byte) (current_crc_value & 0xFF);
        data[i] = (byte) ((current_crc_value >> 8) & 0xFF);
    }
	
    static public boolean CheckCRC(byte[] data, int len)
    {
    	  // Runs getCRC over the whole frame including its trailing checksum. With this checksum,
    	  // a body followed by its own low-then-high checksum leaves the register at zero, so two
    	  // zero bytes written after the frame mean a match. It overwrites data[len] and
    	  // data[len+1], so the buffer needs two spare bytes past the frame.
    	  getCRC(data, len);
    	  if(0==data[len+1] && 0==data[len] )
          {
              return true; 
          }
          else
          {
              return false;
          }
    	
    }
    static public void settag_id(String tag)
    {
        tagid = tag;
    }
    static public String gettag_id()
    {
        return tagid;
    }
    //=================================================================
	public static int connect()
    {
    	// On success this opens the streams used by SendMsg, RecvMsg and GetInventoryData. On
    	// failure the socket is closed and cleared, so a new one must be assigned before retrying;
    	// a missing socket also gives -1.
    	if (_socket!=null)
    	{
			try 
			{
				_socket.connect();
				is = _socket.getInputStream();
				os = _socket.getOutputStream();
				return 0;
			} catch (IOException e) 
			{
				try
				{
					_socket.close();
					_socket = null;
				}
				catch (IOException e2)
				{}
				return -1;
			}
    	} 
    	else
        {
            return -1;
        }
    }

    public static  int close()
    {
        // Closes both streams before the socket, then clears _socket. If any close throws it
        // returns -1 with _socket still set.
        if(_socket != null)
        {
            try
            {
                is.close();
                os.close();
                _socket.close();
                _socket = null;
            }
            catch (IOException e)
            {
                return -1;
            }
        }
        return 0;
    }

    public static void ArrayClear(byte[] Msg, int Size)
    {
    	// Size must not exceed the array length.
    	for(int i=0; i<Size; i++)
    	{
    		Msg[i] = 0;
    	}
    }
    public static String bytesToHexString(byte[] src, int offset, int length) 
    {
	    // Renders length bytes from offset as two uppercase hex digits each, with no separator, so
	    // {0x04, 0xFF} gives "04FF"; the send and receive logs use it.
	    String stmp="";
	    StringBuilder sb = new StringBuilder("");
	    for (int n=0;n<length;n++)
	    {
	      stmp = Integer.toHexString(src[n+offset] & 0xFF);
	      sb.append((stmp.length()==1)? "0"+stmp : stmp);
	    }
	    return sb.toString().toUpperCase().trim();
	}
    public static byte[] hexStringToBytes(String hexString) 
    {
		// Reads characters in pairs, high nibble first, so "A1B2" gives {0xA1, 0xB2}. A trailing
		// odd character is dropped because the length is halved with integer division.
		if ((hexString == null) || (hexString.equals(""))) 
		{
			return null;
		}
		hexString = hexString.toUpperCase();
		int length = hexString.length()/2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++)
		{
			int pos = i*2;
			d[i] = (byte)(charToByte(hexChars[pos])<<4 | charToByte(hexChars[pos+1]));
		}
		return d;
    }
    private static byte charToByte(char c) 
    {
	  // Returns the digit's position in the uppercase digit string; hexStringToBytes upper-cases
	  // first so lowercase input maps too.
	  return (byte) "0123456789ABCDEF".indexOf(c);
	}

//=================================================================

    public static int SendMsg(byte Msg[])
    {
    	try
    	{
    		// Drains leftover input with one read so stale bytes aren't mixed into the next reply,
    		// then writes the Msg[0]+1 bytes of the frame that the length byte gives, leaving out
    		// the rest of a larger array. It returns -1 only on an I/O error.
    		RecvLength = 0;
            // 发送前丢弃输入流中残留的数据
            if (is.available()>0)
            {
                is.read(RecvBuff);
            }
            ArrayClear(RecvBuff, 256);
    		RecvLength = 0;
    		os.write(Msg, 0, (Msg[0] & 0xFF) + 1);
            Log.d("SendMsg", bytesToHexString(Msg, 0, Msg[0]+1));
    		return 0;
    	}
    	catch(IOException e)
        {
            return -1;
        }
    }

    public static int RecvMsg()
    {
    	try
    	{
     		// Polls every 20 ms for up to 2 seconds, appending each chunk to RecvBuff. It returns
     		// 0 once RecvLength equals RecvBuff[0]+1 with a length byte above 3 and a matching
     		// checksum; a 6-byte reply with length byte 5 completes when RecvLength reaches 6. A
     		// bad checksum, timeout, overflow or I/O error gives -1.
     		byte[] ReadBuff = new byte[2560];
    	   	int Count;
            time1 = System.currentTimeMillis();
    		while(System.currentTimeMillis() - time1 < 2000)
    		{
                SystemClock.sleep(20);
                if (is.available()>0)
                {
                    ReadBuff = new byte[2560];
                    Count = is.read(ReadBuff);
                    if(Count>0)
                    {
                        // Rejects a chunk that would run past the end of RecvBuff rather than
                        // copying out of bounds.
                        if (Count > RecvBuff.length - RecvLength)
                        {
                            return -1;
                        }
                        Log.d("RecvMsg", bytesToHexString(ReadBuff, 0, Count));
                        System.arraycopy(ReadBuff, 0, RecvBuff, RecvLength, Count);
                        RecvLength += Count;
                        if ((RecvBuff[0]+1 == RecvLength) && (RecvBuff[0]>3) )
                        {
                            if (CheckCRC(RecvBuff, RecvLength))
                            {
                        		return 0;
                            }
                            else
                            {
		    	    			return -1;
                            }
                        }
    		    	}
    	    	}
    		}
			return -1;	
   		} 
    	catch(IOException e)
    	{
			return -1;
    	}
    }

    //=================================================================
    //=================================================================
    //=================================================================
    public static int GetReaderInfo(byte[] Version, byte[] Power, byte[] band, byte[] Fre, byte[] Ant)
    {
        try
        {
            // Sends a fixed frame addressed to 0xFF rather than ComAddr; its last two bytes sit
            // where getCRC would place the checksum but are preset. ComAddr is then learned from
            // the reply. Each output array must be long enough for the indices written, and the
            // result is the status byte or -1.
            byte[] Msg = new byte[5];
    		Msg[0] = 0x04;
            Msg[1] = (byte)0xFF;
    		Msg[2] = 0x21;
    		Msg[3] = 0x19;
    		Msg[4] = (byte)0x95;
            CmdTime = 500;
            RecvLength = 0;
            SendMsg(Msg);
            if (RecvMsg() != 0)
            {
        		return -1;
            }
			ComAddr = RecvBuff[1];
    		Version[0] = RecvBuff[4];
    		Version[1] = RecvBuff[5];
    		Power[0] = RecvBuff[10];
    		// The top two bits of byte 8 become bits 3-2 of band and the top two bits of byte 9
    		// become bits 1-0, while the low six bits of each go to Fre. For bytes 0xC5 and 0x80:
    		// band = 0x0C | 0x02 = 0x0E, Fre[0] = 0x05, Fre[1] = 0x00.
    		band[0] = (byte)((((RecvBuff[8] & 0xC0 & 0xFF) >> 4) | ((RecvBuff[9] & 0xFF) >> 6)));
    		Fre[0] = (byte)(RecvBuff[8]&0x3F);
            Fre[1] = (byte)(RecvBuff[9]&0x3F);
    		Ant[0] = RecvBuff[12];
    		return RecvBuff[3];
		}
        catch(Exception e)
        {
            return -1;
		}
    }

    public static int SetPower(byte Pwr)
    {
        try
        {
            // A 6-byte frame: length byte 5, address, command, one parameter and a checksum over
            // the first 4 bytes. It returns the reply's status byte, or -1 when no valid reply
            // arrives.
            byte[] Msg = new byte[6];
    		Msg[0] = 0x05;
            Msg[1] = (byte)(ComAddr & 0xFF);
    		Msg[2] = 0x2F;
    		Msg[3] = Pwr;

            getCRC(Msg,4);
            CmdTime = 500;
            RecvLength = 0;
            SendMsg(Msg);
            if (RecvMsg() != 0)
            {
        		return -1;
            }
			ComAddr = RecvBuff[1];
		    return RecvBuff[3];
   		}
        catch(Exception e)
        {
            return -1;
        }
    }

    public static int SetBeepEn(byte BeepEn)
    {
        try
        {
            // Same single-parameter frame shape as SetPower, with its own command byte.
            byte[] Msg = new byte[6];
    		Msg[0] = 0x05;
            Msg[1] = (byte)(ComAddr & 0xFF);
    		Msg[2] = 0x40;
    		Msg[3] = BeepEn;
            getCRC(Msg,4);
            CmdTime = 500;
            RecvLength = 0;
            SendMsg(Msg);
            if (RecvMsg() != 0)
            {
        		return -1;
            }
			ComAddr = RecvBuff[1];
		    return RecvBuff[3];
   		}
        catch(Exception e)
        {
            return -1;
        }
    }

    public static int SetAntenna(byte Ant)
    {
        try
        {
            // Same single-parameter frame shape as SetPower, with its own command byte.
            byte[] Msg = new byte[6];
    		Msg[0] = 0x05;
            Msg[1] = (byte)(ComAddr & 0xFF);
    		Msg[2] = 0x3F;
    		Msg[3] = Ant;

            getCRC(Msg,4);
            CmdTime = 500;
            RecvLength = 0;
            SendMsg(Msg);
            if (RecvMsg() != 0)
            {
        		return -1;
            }
			ComAddr = RecvBuff[1];
		    return RecvBuff[3];
   		}
        catch(Exception e)
        {
            return -1;
        }
    }

    public static int SetRegion(byte MaxFre, byte MinFre)
    {
        try
        {
            // Two parameters make a 7-byte frame: length byte 6, checksum over the first 5 bytes
            // at [5] and [6].
            byte[] Msg = new byte[7];
    		Msg[0] = 0x06;
            Msg[1] = (byte)(ComAddr & 0xFF);
    		Msg[2] = 0x22;
    		Msg[3] = (byte)(MaxFre & 0xFF);
    		Msg[4] = (byte)(MinFre & 0xFF);
            getCRC(Msg,5);
            CmdTime = 500;
            RecvLength = 0;
            SendMsg(Msg);
            if (RecvMsg() != 0)
            {
        		return -1;
            }
			ComAddr = RecvBuff[1];
		    return RecvBuff[3];
   		}
        catch(Exception e)
        {
            return -1;
        }
    }

    public static int SetBaudRate(byte BaudRate)
    {
        try
        {	
            byte[] Msg = new byte[10];
    		// Length byte 5 and a checksum over the first 4 bytes, as in SetPower.
    		Msg[0] = 0x05;
            Msg[1] = (byte)(ComAddr & 0xFF);
    		Msg[2] = 0x28;
    		Msg[3] = BaudRate;
            getCRC(Msg,4);
            CmdTime = 500;
            RecvLength = 0;
            SendMsg(Msg);
            if (RecvMsg() != 0)
            {
        		return -1;
            }
			ComAddr = RecvBuff[1];
		    return RecvBuff[3];
   		}
        catch(Exception e)
        {
            return -1;
        }
    }

    public static int GetInventoryData()
    {
    	try
    	{
            // Collects inventory frames for up to two minutes, reassembling them from reads of up
            // to 256 bytes in btArBuff and checking each one. It returns 0 when a terminal status
            // arrives after at least one tag, 1 when it arrives with none, 0x30 on timeout, and -1
            // on overflow or I/O error.
            int btLen = 0;
            byte[] btCrc = new byte[300];
            byte[] btArBuff = new byte[64*1024];
    		int btRecv = 0;
    		int RecvTimeOut = 2*60*1000;
            boolean recvTag = false;
	    	boolean isRecvFlag = false;
    		time1 = System.currentTimeMillis();
    		// time3 starts at time1, so the idle timeout counts from the start until the first
    		// good frame.
    		time3 = time1;
    		do
    		{
    	    	int nCount = 0;
    	    	byte[] buffer = new byte[256];
    	    	if (is.available()>0)
    	    	{
                    nCount = is.read(buffer);
                }
                if (nCount > 0)
                {
                    isRecvFlag = true;
                    if (nCount > btArBuff.length - btLen)
                    {
                        return -1;
                    }
                    System.arraycopy(buffer, 0, btArBuff, btLen, nCount);
                    btLen += nCount;
                    while (btLen > 0)
                    {
                        try
                        {
                            // Total frame size is the length byte plus one.
                            int len = ((btArBuff[0] & 0xFF)+1);
                            // 帧头不合法时丢弃一个字节重新同步
                            if ((((btLen) & 0xFF) > 3) && (((btArBuff[0] & 0xFF) < 4) || ((btArBuff[2] & 0xFF) != 0x01) || ((btArBuff[1] & 0xFF) != (ComAddr & 0xFF))))
                            {
                                    // Once more than three bytes are buffered, a length byte below
                                    // 4, a command byte other than 0x01 or an address other than
                                    // ComAddr marks a misaligned start.
                                    System.arraycopy(btArBuff, 1, btArBuff, 0, btLen-1);
                                    btLen -= 1;
                                    continue;
                            }
                            // A partial frame stays buffered until a later read completes it.
                            if (btLen < len)
                            {
                                break;
                            }
                            // The frame is copied out so CheckCRC's two scratch bytes don't
                            // overwrite the next frame's bytes in btArBuff.
                            System.arraycopy(btArBuff, 0, btCrc, 0, len);
                            if (CheckCRC(btCrc, len))//crc校验成功
                            {
                                // Status 1, 2 or 3 with byte [5] equal to 1 carries one tag: [4]
                                // is antenna bits, [6] is the EPC length with bit 7 masked off,
                                // then the EPC, then RSSI. With [6] = 0x0C the EPC is bytes 7-18
                                // (24 hex characters), and RSSI is byte 19, printed as a signed
                                // decimal.
                                if ((btCrc[3] == 1 || btCrc[3] == 2 || btCrc[3] == 3))
                                {
                                    if (btCrc[5] == 0x01)
                                    {
                                        recvTag = true;
                                        int m = 6;
                                        int epclen = btCrc[m] & 0x7F;
                                        String epc = "";
                                        for (int j = 0; j < epclen; j++)
                                        {
                                            epc += String.format("%02X", btCrc[m+1+j]);
                                        }
                                        String rssi = String.valueOf(btCrc[7 + epclen]);

                                        InventoryTagMap param=null;
                                        // dtIndexMap maps each EPC to its position in lsTagList,
                                        // so a repeat sighting updates the same entry. Neither is
                                        // cleared here, so both keep tags from earlier calls and
                                        // must be cleared together.
                                        Integer index= dtIndexMap.get(epc);

                                        if(index==null)//第一次添加
                                        {
                                            param = new InventoryTagMap();
                                            param.strEPC = epc;
                                            param.strRSSI = rssi;
                                            param.nReadCount = 1;
                                            param.btAntId = (btCrc[4]);
                                            lsTagList.add(param);
                                            dtIndexMap.put(epc, lsTagList.size()-1);
                                        }
                                        else
                                        {
                                            param=lsTagList.get(index.intValue());
                                            param.strRSSI=rssi;
                                            // ORing the bits makes the entry record every antenna
                                            // that reported the tag.
                                            param.btAntId=(byte)(param.btAntId|btCrc[4]);
                                            param.nReadCount+=1;
                                        }
                                    }
                                    Log.d("RecvMsg", bytesToHexString(btCrc, 0, btCrc[0]+1));
                                }
                                // Any frame that passes the checksum resets the idle timer, even
                                // one without a tag.
                                time3 = System.currentTimeMillis();
                                btRecv += len;
                                // These status values end the inventory; 0x03 and other values
                                // keep the loop reading.
                                if (((btArBuff[3] & 0xFF) == 0x01) || ((btArBuff[3] & 0xFF) == 0x02) || ((btArBuff[3] & 0xFF) == 0xFB) || ((btArBuff[3] & 0xFF) == 0xF8) || ((btArBuff[3] & 0xFF) == 0xF9) || ((btArBuff[3] & 0xFF) == 0xFD) || ((btArBuff[3] & 0xFF) == 0xFE) || ((btArBuff[3] & 0xFF) == 0xFF))
                                {//盘点完成或出错误等要返回
                                    if (recvTag)
                                    {
                                        return 0;//有标签
                                    }
                                    return 1;//无标签
                                }
                                else if((btArBuff[2] & 0xFF) == 0xEE)
                                {
                                    return 0xEE;
                                }
                                // Removes the consumed frame; bytes already received for the next
                                // frame move to the front and are parsed straight away.
                                btLen -= len;
                                if (btLen > 0)
                                {
                                    System.arraycopy(btArBuff, len, btArBuff, 0, btLen);
                                    continue;
                                }
                                btLen = 0;
                    	    }
                            else//crc校验失败
                            {
                                // On a checksum mismatch one byte is dropped and the scan restarts
                                // on the next plausible header.
                                if (--btLen > 0)
                                {
                                    System.arraycopy(btArBuff, 1, btArBuff, 0, btLen);
                                    continue;
                                }
                                btLen = 0;
                            }
                        }
                        catch (Exception e2)
                        {
                            e2.toString();
                        }
                    }
                }
	    		// Gives 0x30 when nothing has arrived within 4 s, or when 4 s pass without a frame
	    		// that passed the checksum.
	    		time2 = System.currentTimeMillis();
	    		if(((time2 - time1 > 4000) && !isRecvFlag) || (((time2 - time3) > 4000) && time3 != 0) )
	    		{
        			return 0x30;
	    		}
	    	} while (((time2 - time1) < RecvTimeOut));  
        	return 0x30;
           
   		}
        catch(Exception e)
        {
            return -1;
        }
    }
    /**
     * Tags in first-seen order, filled by GetInventoryData and found by EPC through dtIndexMap.
     */
    static public List<InventoryTagMap> lsTagList = new ArrayList<InventoryTagMap>();
    /**
     * One entry per EPC: strRSSI holds the latest reading, btAntId the OR of antenna bits and
     * nReadCount the number of frames that reported it.
     */
    static public class InventoryTagMap {
        public String strEPC;
        public byte btAntId;
        public String strRSSI;
        public int nReadCount;
    }
    public static Map<String,Integer>dtIndexMap=new LinkedHashMap<String,Integer>();

  /**
   * Holds the last GetInventoryData result from Inventory_G2.
   */
  public static int result = 0;
    public static int Inventory_G2(byte QValue, byte Session, byte AdrTID, byte LenTID, byte TIDFlag, byte Target, byte ScanTime, byte Ant)
    {
        try
    	{
            // Without TID fields the frame is 10 bytes (length 9, checksum over 8). A nonzero
            // TIDFlag inserts AdrTID and LenTID after Session, giving 12 bytes (length 11,
            // checksum over 10). The reply is read by GetInventoryData, since it can span several
            // frames.
            byte[] Msg = new byte[20];
    		
    		Msg[1] = (byte)(ComAddr & 0xFF);
    		Msg[2] = 0x01;
    		Msg[3] = QValue;
    		Msg[4] = Session;
            if(TIDFlag==0)
            {
            	Msg[0] = 9;
            	Msg[5] = Target;
            	Msg[6] = Ant;
            	Msg[7] = ScanTime;           
            	getCRC(Msg,8);
            }
            else
            {
            	Msg[0] = 11;
            	Msg[5] = AdrTID;
            	Msg[6] = LenTID;
            	Msg[7] = Target;
            	Msg[8] = Ant;
            	Msg[9] = ScanTime;           
            	getCRC(Msg,10);
            }
    		
			RecvLength = 0;
    		SendMsg(Msg);
            result = GetInventoryData();
            return result;
    	 }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static int ReadData_G2(byte Enum, byte[] EPC, byte Mem, byte WordAddr, byte Num, byte[] Psd, byte[] Data)
    {
        try
    	{
            // Frame layout: length 12 + 2*Enum, address, 0x02, Enum, then Enum words of EPC, Mem,
            // WordAddr, Num, a 4-byte password and a checksum over 11 + 2*Enum bytes. With Enum =
            // 6 the length byte is 24, the EPC fills [4]-[15], the password [19]-[22] and the
            // checksum [23]-[24], 25 bytes in all.
            byte[] Msg = new byte[200];
            Msg[0] = (byte)(12 + Enum * 2);
            Msg[1] = (byte)(ComAddr & 0xFF);
    		Msg[2] = 0x02;
    		Msg[3] = Enum;

	    	for (int i = 0; i < Enum * 2; i++)
	    	{
    			Msg[4+i] = EPC[i];
	    	}
    		Msg[4+(Enum * 2)] = Mem;
    		Msg[5+(Enum * 2)] = WordAddr;
    		Msg[6+(Enum * 2)] = Num;
    		Msg[7+(Enum * 2)] = Psd[0];
    		Msg[8+(Enum * 2)] = Psd[1];
    		Msg[9+(Enum * 2)] = Psd[2];
    		Msg[10+(Enum * 2)] = Psd[3];
    		getCRC(Msg,11 + (Enum * 2));

            CmdTime = 500;
            RecvLength = 0;
            SendMsg(Msg);
            if (RecvMsg() != 0)
            {
        		return -1;
            }
			ComAddr = RecvBuff[1];
    		if(RecvBuff[3] != 0)
    		{
    			return -1;
    		}
    		// The payload is the reply without its four header bytes and two checksum bytes, so
    		// Data must hold RecvLength - 6 bytes.
    		System.arraycopy(RecvBuff, 4, Data, 0 , (RecvLength - 6));
    		return 0;
   		
    	 }
        catch(Exception e)
        {
            // An exception here gives 0x30, unlike the -1 of the other commands.
            return 0x30;
        }    	
    }

    public static int WriteData_G2(byte Enum, byte[] EPC, byte Mem, byte WordAddr, byte WNum, byte[] Psd, byte[] Data)
    {
        try
    	{
            // The length is 12 + 2*Enum + 2*WNum, and the data words come between WordAddr and the
            // password. With Enum = 6 and WNum = 2 the length byte is 28, the EPC fills [5]-[16],
            // Mem [17], WordAddr [18], Data [19]-[22], the password [23]-[26] and the checksum
            // [27]-[28].
            byte[] Msg = new byte[200];
            Msg[0] = (byte)(12 + (Enum * 2) + (WNum * 2));
            Msg[1] = (byte)(ComAddr & 0xFF);
    		Msg[2] = 0x03;
    		Msg[3] = WNum;
    		Msg[4] = Enum;
    		for(int i = 0; i < Enum * 2; i++)
    		{
    			Msg[5+i] = EPC[i];
    		}
    		Msg[5+(Enum * 2)]=Mem;
    		Msg[6+(Enum * 2)]=WordAddr;
    		for (int i = 0; i < WNum * 2; i++)
    		{
    			Msg[7+(Enum * 2) + i] = Data[i];
    		}
    		Msg[7+(Enum * 2) + (WNum * 2)] = Psd[0];
    		Msg[8+(Enum * 2) + (WNum * 2)] = Psd[1];
    		Msg[9+(Enum * 2) + (WNum * 2)] = Psd[2];
    		Msg[10+(Enum * 2) + (WNum * 2)] = Psd[3];
    		getCRC(Msg,11 + (Enum * 2) + (WNum * 2));

            RecvLength = 0;
            SendMsg(Msg);
            if (RecvMsg() != 0)
            {
        		return -1;
            }
			ComAddr = RecvBuff[1];
    		if(RecvBuff[3] != 0)
    		{
    			return -1;
    		}
    		return 0;
   		
    	 }
        catch(Exception e)
        {
            return 0x30;
        }    	
    }

}
