import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Lists, deletes and renames the files of the phone's storage; a path such as "/c/music/" becomes
 * the URL "file://" + path.
 */
public final class FileHelper {
    private String path;

    public FileHelper(String path){
        this.path=path;
    }

    // Storage roots as "/" + name, e.g. "/c/", so a root path has a slash at each end
    public String[] listRoots(){
        return toPaths("/", FileSystemRegistry.listRoots());
    }

    // Entries of the folder as full paths; folders keep their trailing "/"
    public String[] listFiles(){
        FileConnection s=null;
        try{
            s = (FileConnection) Connector.open("file://" + path, Connector.READ);
            String[] files=toPaths(path, s.list());
            s.close();
            return files;
        }catch(Exception e){System.out.println(""+e);}
        return new String[0];
    }

    /**
     * Any failure is printed and swallowed, so the caller cannot tell whether the file was
     * deleted.
     */
    public void deleteFile(){
        FileConnection s=null;
        try{
            s = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            s.delete();
            s.close();
        }catch(Exception e){System.out.println(""+e);}
    }

    /**
     * Only the part after the last '/' of newPath is used, e.g. "/c/x/new.mp3" gives "new.mp3", so
     * the file always stays in its own folder.
     */
    public void renameTo(String newPath){
        FileConnection s=null;
        try{
            s = (FileConnection) Connector.open("file://" + path, Connector.READ_WRITE);
            // FileConnection renames within the folder, so it takes the last part of the path only
            s.rename(newPath.substring(newPath.lastIndexOf('/')+1));
            s.close();
        }catch(Exception e){System.out.println(""+e);}
    }

    /**
     * The prefix is joined with no separator, so it must end in "/": "/c/" + "music/" gives
     * "/c/music/". The order is the one the enumeration gives.
     */
    private static String[] toPaths(String prefix, Enumeration names){
        Vector v=new Vector();
        while(names.hasMoreElements()){
            v.addElement(prefix+names.nextElement());
        }
        String[] paths=new String[v.size()];
        v.copyInto(paths);
        return paths;
    }
}
