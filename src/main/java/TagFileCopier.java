import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class TagFileCopier {
    /**
     * Writes the leading tag region, a slice of the audio, and the trailing tag block of filePath1
     * to filePath2.
     */
    public static void copyAudio(String filePath1, String filePath2, int start, int length, int bSize) {
        // Copying a file onto itself would delete the source when the target is recreated.
        if(filePath1.equals(filePath2))return;
        FileConnection s = null;
        InputStream is = null;
        FileConnection t = null;
        OutputStream os = null;
        long id3v2Len=0;
        int count=0;
        ID3Tags myTags=new ID3Tags();
        boolean v1=myTags.hasV1Tag(filePath1);
        boolean v2=myTags.hasV2Tag(filePath1);
        if(v2)id3v2Len=myTags.findAudioOffset(filePath1);
        try{
            s = (FileConnection) Connector.open("file://" + filePath1, Connector.READ);
            is=s.openInputStream();
            t=  (FileConnection) Connector.open("file://" + filePath2, Connector.READ_WRITE);
            if (t.exists()){ t.delete();}
            t.create();
            os=t.openOutputStream();
            if(v2){
                // The head copy takes findAudioOffset's estimate plus 4 bytes.
                byte[] b2=new byte[(int)id3v2Len+4];
                is.read(b2);
                os.write(b2);
                is.close();
            }else{
                // With no leading tag, the first 4 bytes, the first frame header, are copied, as
                // start is moved on by 4 below.
                byte[] b2 = new byte[4];
                is.read(b2);
                os.write(b2);
                is.close();
            }
            // Moves start past the copied head so the audio slice begins after it.
            start=(int)(start+(id3v2Len+4));
            // length is cut by 128 so that the tag block copied at the end is not counted in the
            // slice.
            if(v1)length-=128;
            long blockSize    = bSize;//размер потока
            long saveLength   = length;
            long offset = start;
            byte[] temp;
            do{
                System.out.println("xoffset "+Long.toString((int)offset));
                if(offset+blockSize<=(start+saveLength)){
                    temp = new byte[(int)blockSize];
                }else{
                    temp = new byte[Math.abs((int)(start + saveLength - offset))];
                    System.out.println("xoffset "+Long.toString((int)offset));
                }
                is = s.openInputStream();
                is.skip(offset);
                is.read(temp);
                os.write(temp);
                count += temp.length;
                System.out.println("Total "+Long.toString(count));
                offset += blockSize;
                is.close();
            }while(count<saveLength);
            // The source's final 128 bytes are appended so the copy keeps the original end tags.
            if(v1){
                is = s.openInputStream();
                byte[] b1 = new byte[128];
                long offsett = s.fileSize()-128;
                is.skip(offsett);
                is.read(b1);
                is.close();
                os.write(b1);
            }
            is.close();
            s.close();
            os.close();
            t.close();
        }catch(IOException ioe){return;}
    }
}
