import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Reads the bitrate, in kbit/s, of the first MPEG audio frame of an MP3 file, past any leading
 * ID3v2 tag.
 */
public final class Mp3Info {
    // Layer III bitrates in kbit/s by the frame header's bitrate index
    private static final int[] MPEG1_BITRATES = {0,32,40,48,56,64,80,96,112,128,160,192,224,256,320,0};
    private static final int[] MPEG2_BITRATES = {0,8,16,24,32,40,48,56,64,80,96,112,128,144,160,0};

    /**
     * Stays 0 when no frame header is found or reading fails; bitrate indexes 0 and 15 also give
     * 0.
     */
    public int bitrate = 0;

    public final void readInfo(String filePath){
        FileConnection s=null;
        InputStream is=null;
        try{
            s = (FileConnection) Connector.open("file://" + filePath, Connector.READ);
            is=s.openInputStream();
            byte[] head = new byte[10];
            is.read(head);
            is.close();
            long audioStart=0;
            if(new String(head,0,3).equals("ID3")){
                // The tag size is four 7-bit bytes and leaves out the 10-byte tag header.
                audioStart=10+(((head[6]&0x7f)<<21)|((head[7]&0x7f)<<14)|((head[8]&0x7f)<<7)|(head[9]&0x7f));
            }
            // The stream is opened again so that skip counts from the first byte of the file. With
            // size bytes 00 00 02 01 the tag is 257 bytes and audio starts at 267.
            is=s.openInputStream();
            is.skip(audioStart);
            int prev=0;
            int b;
            // Only the 11 sync bits are tested, and the first match is taken as the frame.
            while((b=is.read())!=-1){
                // A frame starts with 11 set bits: 0xFF and the top three bits of the next byte.
                if(prev==0xff&&(b&0xe0)==0xe0){
                    // The third header byte holds the index in its top four bits, e.g. 0x90 gives
                    // 9, which is 128 kbit/s for MPEG-1. At end of file read() gives -1, so the
                    // index is 15 and the bitrate is 0.
                    int index=(is.read()>>4)&0x0f;
                    // Version bits 11 mark MPEG-1; 10 and 00 mark MPEG-2 and MPEG-2.5.
                    bitrate=((b>>3)&3)==3?MPEG1_BITRATES[index]:MPEG2_BITRATES[index];
                    break;
                }
                prev=b;
            }
            is.close();
            s.close();
        }catch(Exception e){System.out.println(""+e);}
    }
}
