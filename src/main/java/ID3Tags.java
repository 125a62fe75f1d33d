/*
 * Reads and writes the 128-byte block at the end of a file on the device file system, and copies
 * files into a sibling path named by appending "x". readTags first calls hasV1Tag to check for the
 * block. It then reads the last 128 bytes and slices fixed fields at offsets 3, 33, 63 and 93,
 * passing each one through decodeText. rewriteWithTags copies the file without any existing end
 * block and appends a new block built from the four public fields through encodeText. decodeText
 * and encodeText map single bytes to and from characters through toUnicodeChar and toCp1251Byte.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class ID3Tags {
    /**
     * The four fields start empty. readTags fills them, and rewriteWithTags writes whatever they
     * hold, so set them before calling rewriteWithTags.
     */
    public String artist = "";
    public String album = "";
    public String title = "";
    public String year = "";
    
    /**
     * Opens the file again after hasV1Tag, skips to fileSize-128 and reads the end block. The
     * fields are taken from that block only when it begins with TAG.
     */
    public final void readTags(String filePath){
        boolean v1=hasV1Tag(filePath);
        FileConnection s=null;
        InputStream is=null;
        try{
            s = (FileConnection) Connector.open("file://" + filePath, Connector.READ);
            is=s.openInputStream();
            long fileSize =  s.fileSize();
            
            byte[] bb = new byte[128];
            is.skip(fileSize-128);
            is.read(bb);
            is.close();
            s.close();
            if(v1){
                try {
                    // decodeText turns the slice back into bytes with the default encoding and
                    // maps each one. Bytes below 0x20, such as NUL padding, become spaces, which
                    // trim then removes.
                    title=decodeText(new String(bb, 3, 30)).trim();
                } catch (Exception e) {
                    title="";
                }
                // Each field has its own try, so a failure in one slice leaves the fields already
                // read in place.
                try {
                    artist=decodeText(new String(bb, 33, 30)).trim();
                } catch (Exception e) {
                    artist="";
                }
                try {
                    album=decodeText(new String(bb, 63, 30)).trim();
                } catch (Exception e) {
                    album="";
                }
                try {
                    year=decodeText(new String(bb, 93, 4)).trim();
                } catch (Exception e) {
                    // A failure here sets year to the literal "2007" rather than to an empty
                    // string, unlike the other three fields.
                    year="2007";
                }
            }else{
                // Without an end block, all four fields are reset, so values from an earlier call
                // do not survive.
                artist = album = title = year = "";
            }
        }catch(Exception e){System.out.println(""+e);}
    }
    
    // Scans for the first MPEG frame sync and returns the estimated length of the leading tags
    public static int findAudioOffset(String path){
        int lenTags=0;
        InputStream is=null;
        FileConnection s=null;
        try{
            s = (FileConnection) Connector.open("file://" + path, Connector.READ);
            is=s.openInputStream();
            byte[] bb = new byte[10000];
            int pos=0;
            long size=s.fileSize();
            int i;
            // Reads consecutive 10000-byte chunks, starting i at 1, so a file under 20000 bytes
            // never enters the loop and the result is 0.
            for(i=1;i<size/10000;i++){
                is.read(bb);
                for(pos=0;pos<9999;pos++)
                {
                    // A sync is a 0xFF byte followed by a byte whose top three bits are all set,
                    // so that value >> 5 == 7. pos stops at 9998 so that bb[pos+1] stays inside
                    // the chunk, which means a sync split across two chunks is not matched.
                    if(((bb[pos]&0xff)==255)&&(((bb[pos+1]&0xff)>>5)==7))break;//квант звука
                }
                // The outer loop stops only when the inner loop found a match, not when it ran off
                // the end.
                if(pos<9999)break;
            }
            // The byte position of the match: pos 50 in chunk i=2 gives 10050.
            lenTags=(i-1)*10000+pos;
            System.out.println("lenTags = "+lenTags);
            is.close();
            s.close();
            return lenTags;
        }catch(Exception e){System.out.println(""+e);}
        // Returns 0 when the failure came before lenTags was assigned.
        return lenTags;
    }
    /**
     * Compares the three bytes at fileSize-128, where the end block would begin, with "TAG".
     */
    public static boolean hasV1Tag(String filePath){
        InputStream is=null;
        FileConnection s=null;
        byte[] bb = new byte[3];
        try{
            s = (FileConnection) Connector.open("file://" + filePath, Connector.READ);
            is=s.openInputStream();
            long fileSize=s.fileSize();
            is.skip(fileSize-128);
            is.read(bb);
            is.close();
            s.close();
        }catch(Exception e){System.out.println(""+e);}
        // If the open or read fails, bb stays zero and the result is false.
        if(new String(bb).equals("TAG"))
            return true;
        else
            return false;
    }
    /**
     * Checks whether the first three bytes of the file read "ID3". As in hasV1Tag, a failed open
     * leaves bb zero and gives false.
     */
    public static boolean hasV2Tag(String filePath){
        InputStream is=null;
        FileConnection s=null;
        byte[] bb = new byte[3];
        try{
            s = (FileConnection) Connector.open("file://" + filePath, Connector.READ);
            is=s.openInputStream();
            is.read(bb);
            is.close();
            s.close();
        }catch(Exception e){System.out.println(""+e);}
        if(new String(bb).equals("ID3"))
            return true;
        else
            return false;
    }
    /**
     * Writes the contents of filePath, minus any existing end block, to filePath+"x", followed by
     * a new 128-byte block. filePath itself is left unchanged.
     */
    public void rewriteWithTags(String filePath, int bSize){
        boolean v1=hasV1Tag(filePath);
        FileConnection s=null;
        InputStream is=null;
        FileConnection t=null;
        OutputStream os=null;
        String tempFilePath = filePath+"x";
        long count=0;
        try{
            s = (FileConnection) Connector.open("file://" + filePath, Connector.READ);
            t=  (FileConnection) Connector.open("file://" + tempFilePath, Connector.READ_WRITE);
            // Any existing sibling file is deleted first so that create() can succeed.
            if (t.exists()){ t.delete();}
            t.create();
            os=t.openOutputStream();
            
            long fileSize=s.fileSize();
            long saveLength = fileSize;
            if(v1){
                // Leaving out the old 128 bytes means the result ends with exactly one block.
                saveLength-=128;
            }
            long blockSize    = bSize;//размер потока
            long saveStart     = 0;
            long offset        = 0;
            byte[] temp;
            do{
                System.out.println("xoffset "+Integer.toString((int)offset));
                // Full blocks are used while they fit below saveStart+saveLength, and the last
                // block is cut to the remainder. Example: saveLength 25000 with bSize 10000 gives
                // pieces of 10000, 10000 and 5000, and count then equals 25000, which ends the
                // loop.
                if(offset+blockSize<=(saveStart+saveLength)){
                    temp = new byte[(int)blockSize];
                }else{
                    temp = new byte[Math.abs((int)(saveStart + saveLength) - (int)offset)];
                    System.out.println("xoffset "+Integer.toString((int)offset));
                }
                is = s.openInputStream();
                is.skip(offset);
                is.read(temp);
                os.write(temp); 
                count += temp.length;
                System.out.println("Total "+Long.toString(count));
                //Increment the offset
                offset += blockSize;
                is.close();
            }while(count!=saveLength);
            
            // The block starts zeroed, so unused bytes in each field and bytes 97 to 127, which no
            // field here writes, stay 0.
            byte[] bb = new byte[128];
            // encodeText puts one toCp1251Byte value in each char, and getBytes then converts the
            // result with the default encoding.
            byte[] titleb = encodeText(title).getBytes();
            byte[] artistb = encodeText(artist).getBytes();
            byte[] albumb = encodeText(album).getBytes();
            byte[] yearb = encodeText(year).getBytes();
            
            // Offsets 0–2 hold TAG, 3–32 the title, 33–62 the artist, 63–92 the album and 93–96
            // the year, the same slices that readTags reads.
            for(int i=0;i<"TAG".getBytes().length;i++){
                bb[i]="TAG".getBytes()[i];
            }
            // Fields longer than their slot are cut at its end, so they never run into the next
            // field.
            for(int i=0;i<titleb.length&&i<30;i++){
                bb[i+3]=titleb[i];
            }
            for(int i=0;i<artistb.length&&i<30;i++){
                bb[i+33]=artistb[i];
            }
            for(int i=0;i<albumb.length&&i<30;i++){
                bb[i+63]=albumb[i];
            }
            for(int i=0;i<yearb.length&&i<4;i++){
                bb[i+93]=yearb[i];
            }
            // The block is written right after the copied content, which makes it the last 128
            // bytes, where hasV1Tag and readTags look.
            os.write(bb);
            is.close();
            s.close();
            os.close();
            t.close();
        }catch(Exception e){System.out.println(""+e);}
    }
    /**
     * Copies bytes from start up to fileSize-trailing into filePath+"x" in bSize pieces, using the
     * same reopen-and-skip loop as rewriteWithTags. Example: a 50000-byte file with start 1000 and
     * trailing 128 gives audio_size 49872 and saveLength 48872.
     */
    public static void copySegment(String filePath, int start, int trailing, int bSize) {
        FileConnection s = null;
        InputStream is = null;
        FileConnection t = null;
        OutputStream os = null;
        String tempFilePath = filePath+"x";
        try{
            s = (FileConnection) Connector.open("file://" + filePath, Connector.READ);
            t=  (FileConnection) Connector.open("file://" + tempFilePath, Connector.READ_WRITE);
            if (t.exists()){ t.delete();}
            t.create();
            os=t.openOutputStream();
            
            // The size is cast to int before the subtraction, so the file size must fit in an int.
            int audio_size = (int)s.fileSize()-trailing;
            long blockSize    = bSize;//размер потока
            // saveLength counts from start, as the loop ends at start+saveLength.
            long saveLength   = audio_size-start;
            long offset = start;
            byte[] temp;
            int count = 0;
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
            }while(count!=saveLength);
            
            is.close();
            s.close();
            os.close();
            t.close();
        }catch(Exception e){System.out.println(""+e);}
    }

    /**
     * Turns a signed byte into a char, adding 256 to negative values, so -1 becomes 255. Control
     * characters other than newline, carriage return and tab become spaces, and ASCII passes
     * through. The eight listed codes map to single Cyrillic letters, and 0xC0–0xFF map to
     * U+0410–U+044F. Anything else becomes a space.
     */
    private static char toUnicodeChar(int code){
        if(code<0)code=256+code;
        char c=(char)code;
        if(c=='\n')return c;
        if(c=='\r')return c;
        if(c=='\t')return c;
        if(c<0x20)return (char)32;
        if(c<0x80) return c;
        if(code==0xA8) return (char)0x0401; //cyrillic capital IO
        if(code==0xB8) return (char)0x0451; //cyrillic little IO
        if(code==0xB3) return (char)0x0456; //cyrillic i 
        if(code==0xB2) return (char)0x0406; //cyrillic I 
        if(code==0xBF) return (char)0x0457; //cyrillic yi 
        if(code==0xAF) return (char)0x0407; //cyrillic YI 
        if(code==0xBA) return (char)0x0454; //cyrillic ukrainian ie 
        if(code==0xAA) return (char)0x0404; //cyrillic UKRAINIAN IE 
        // Example: 0xC1 gives 0xC1+0x0410-0xC0, which is U+0411.
        if((code>=0xc0)&&(code<=0xff)) return (char)(code+0x0410-0xc0);
        return ' ';
    }

    /**
     * Reverses the mapping in toUnicodeChar and returns an int from 0 to 255. U+0410–U+044F map
     * back to 0xC0–0xFF, and characters outside the mapping become a space (0x20).
     */
    private static int toCp1251Byte(char code){
        char c=code;
        if(c=='\n')return c;
        if(c=='\r')return c;
        if(c=='\t')return c;
        if(c<0x20)return 0x20;
        if(c<0x80) return c;
        if(code==0x0401) return 0xA8; //cyrillic capital IO
        if(code==0x0451) return 0xB8; //cyrillic little IO
        if(code==0x0456) return 0xB3; //cyrillic i 
        if(code==0x0406) return 0xB2; //cyrillic I 
        if(code==0x0457) return 0xBF; //cyrillic yi 
        if(code==0x0407) return 0xAF; //cyrillic YI 
        if(code==0x0454) return 0xBA; //cyrillic ukrainian ie 
        if(code==0x0404) return 0xAA; //cyrillic UKRAINIAN IE 
        if((code>=0x0410)&&(code<=0x044f)) return code+0xc0-0x0410;
        return ' ';
    }

    /**
     * Maps each byte of the default-encoded string through toUnicodeChar. Any exception yields an
     * empty string.
     */
    private static String decodeText(String originalString){
        String retString="";
        try{
            byte[] originalBytes = originalString.getBytes();
            for(int i=0;i<originalBytes.length;i++){
                retString+=String.valueOf(toUnicodeChar(originalBytes[i]));
            }
        }catch(Exception e){retString="";}
        return retString;
    }

    /**
     * Builds a string in which each char holds one toCp1251Byte result. Any exception yields an
     * empty string.
     */
    private static String encodeText(String originalString){
        String retString="";
        try{
            char[] originalChars = originalString.toCharArray();
            for(int i=0;i<originalChars.length;i++){
                retString+=(char)toCp1251Byte(originalChars[i]);
            }
        }catch(Exception e){retString="";}
        return retString;
    }
}
