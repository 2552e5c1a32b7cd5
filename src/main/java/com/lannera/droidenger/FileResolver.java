/*
 * Turns media content URIs into file paths and sizes, and derives a lowercase file extension from
 * a path or URL-like string. getFilePathFromUri queries a data column and the size column for type
 * 1, 2 or 3, and returns null for any other type.
 */
package com.lannera.droidenger;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.util.Locale;

public final class FileResolver
{

 public static String getFilePathFromUri(final android.support.v4.app.FragmentActivity activity,final Uri uri,final int type,final Long[] fileSize)
 {
  Cursor cursor;
  if(type==1)
  {
   // Get the file path.
   final String [] filePathColumn={MediaStore.Images.Media.DATA,OpenableColumns.SIZE};
   cursor=activity.getContentResolver().query(uri, filePathColumn,null,null, null);
  }
  else if(type==2)
  {
   // Get the file path for videos files.
   final String [] filePathColumn={MediaStore.Video.Media.DATA,OpenableColumns.SIZE};
   cursor=activity.getContentResolver().query(uri, filePathColumn,null,null, null);
  }
  else if(type==3)
  {
   // Get the file path for audio files.
   final String [] filePathColumn={MediaStore.Audio.Media.DATA,OpenableColumns.SIZE};
   cursor=activity.getContentResolver().query(uri, filePathColumn,null,null, null);
  }
  else
   return null;
  cursor.moveToFirst();
  final String filePath=cursor.getString(0);
  // fileSize is an out parameter: its first element receives the size, so the caller must pass an
  // array of length at least 1.
  fileSize[0]=cursor.getLong(1);
  cursor.close();
  return filePath;
 }//public static String getFilePathFromUri

 public static String getFileExtension(String pathFromUri)
 {
 String fileExtension;
 // A query string is dropped first, so "dir/file.JPG?x=1" becomes "dir/file.JPG" and yields "jpg".
 if(pathFromUri.indexOf("?")>=0)
  pathFromUri=pathFromUri.substring(0,pathFromUri.indexOf("?"));
 // No dot at all gives null, while a trailing dot such as "file." gives "NO_EXTENSION" because
 // ".".length() is 1.
 if(pathFromUri.lastIndexOf(".")==-1)
  fileExtension=null;
 else
 {
  String ext=pathFromUri.substring(pathFromUri.lastIndexOf("."));
  // "%" and "/" cut the extension short, so ".mp3%20x" gives "mp3" and "a.b/c" gives "b".
  if(ext.indexOf("%")>=0)
   ext=ext.substring(0,ext.indexOf("%"));
  if(ext.indexOf("/")>=0)
   ext=ext.substring(0,ext.indexOf("/"));

  if(ext!=null&&ext.length()>1)
   fileExtension=ext.substring(1).toLowerCase(Locale.ENGLISH);
  else
   fileExtension="NO_EXTENSION";
 }
 return fileExtension;
 }//public static String getFileExtension

}
