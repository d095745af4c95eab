/*
 * Links a file on disk to the name shown to the user. Its identity is an MD5 of the file's
 * content, so the same content under different names counts as one file.
 */
package com.zenvetia.changeimpact.wsdldiffweb.process;

import com.zenvetia.changeimpact.utils.HashUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

public class UploadedFile implements Comparable<UploadedFile> ,Serializable
{
  private static final long serialVersionUID = 1L;

  public enum FileType {WSDL,WSDL20,SCHEMA,UNKNOWN};

  private File fileOnDisk;
  private String fileNameForUser;
  private String sourceHash="X";
  private boolean isEmbedded=false;
  
  public UploadedFile(File fil, String fileNameForUser)
  {
    this.fileOnDisk=fil;
    // A null display name falls back to the file's own name.
    this.fileNameForUser=fileNameForUser==null?fil.getName():fileNameForUser;
    
    this.sourceHash=HashUtils.md5(this.fileOnDisk);
  }
  
  public File getFileOnDisk()
  {
    return fileOnDisk;
  }

  public String getFileNameForUser()
  {
    return fileNameForUser;
  }
  
  @Override
  public String toString()
  {
    return "["+fileOnDisk+"|"+fileNameForUser+"|"+sourceHash+"]";
  }
  
  /**
   * Sorting is by display name, ignoring case, while equals and hashCode look only at the content
   * hash.
   */
  @Override
  public int compareTo(UploadedFile o)
  {
    return this.fileNameForUser.compareToIgnoreCase(o.fileNameForUser);
  }
  
  @Override public int hashCode()
  {
    return Objects.hash(sourceHash);
  }
  @Override public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    UploadedFile other = (UploadedFile) obj;
    return Objects.equals(sourceHash, other.sourceHash);
  }
  
  public void setEmbedded(boolean isEmbedded)
  {
    this.isEmbedded=isEmbedded;
  }
  public boolean isEmbedded()
  {
    return isEmbedded;
  }
}
