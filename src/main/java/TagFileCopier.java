/*
 * Builds targetPath from sourcePath by copying the leading tag region, then a run of audio bytes,
 * then the 128-byte end block. It asks ID3Tags whether the source has an end block (hasV1Tag) and
 * a leading tag (hasV2Tag). When the leading tag exists, it takes its length from findAudioOffset.
 * The head, the middle pieces and the tail go in that order to one output stream, and the source
 * is reopened and skipped for each piece.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class TagFileCopier {
    /**
     * Writes the leading tag region, a slice of the audio, and the trailing tag block of sourcePath
     * to targetPath.
     */
    public static void copyAudio(String sourcePath, String targetPath, int start, int length, int bSize) {
        // Copying a file onto itself returns at once, because the target would be deleted and
        // recreated before it is read.
        if(sourcePath.equals(targetPath))return;
        FileConnection s = null;
        InputStream is = null;
        FileConnection t = null;
        OutputStream os = null;
        long id3v2Len=0;
        int count=0;
        boolean v1=ID3Tags.hasV1Tag(sourcePath);
        boolean v2=ID3Tags.hasV2Tag(sourcePath);
        if(v2)id3v2Len=ID3Tags.findAudioOffset(sourcePath);
        try{
            s = (FileConnection) Connector.open("file://" + sourcePath, Connector.READ);
            is=s.openInputStream();
            t=  (FileConnection) Connector.open("file://" + targetPath, Connector.READ_WRITE);
            if (t.exists()){ t.delete();}
            t.create();
            os=t.openOutputStream();
            if(v2){
                // The head covers the tag length plus 4 bytes, so the first frame header after the
                // tag is included.
                byte[] head=new byte[(int)id3v2Len+4];
                is.read(head);
                os.write(head);
                is.close();
            }else{
                // With no leading tag, the first 4 bytes, the first frame header, are copied, as
                // start is moved on by 4 below.
                byte[] head = new byte[4];
                is.read(head);
                os.write(head);
                is.close();
            }
            // start is moved past the bytes already written. With a 2000-byte leading tag and
            // start 0, the middle copy begins at 2004.
            start=(int)(start+(id3v2Len+4));
            if(v1)length-=128;
            long blockSize    = bSize;//размер потока
            long saveLength   = length;
            long offset = start;
            byte[] temp;
            do{
                System.out.println("xoffset "+Long.toString(offset));
                if(offset+blockSize<=(start+saveLength)){
                    temp = new byte[(int)blockSize];
                }else{
                    temp = new byte[Math.abs((int)(start + saveLength - offset))];
                    System.out.println("xoffset "+Long.toString(offset));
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
            // The end block is read from the source's last 128 bytes and appended after the audio.
            if(v1){
                is = s.openInputStream();
                byte[] tagBlock = new byte[128];
                is.skip(s.fileSize()-128);
                is.read(tagBlock);
                is.close();
                os.write(tagBlock);
            }
            is.close();
            s.close();
            os.close();
            t.close();
        }catch(IOException ioe){return;}
    }
}
