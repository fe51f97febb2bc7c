/*
 * Reports whether external storage is mounted: true only when its state equals MEDIA_MOUNTED,
 * false for every other state.
 */
package cn.com.galvovex.moodle.view;

import android.os.Environment;

public class Tools {
	 public static boolean hasSdcard(){
		   String state = Environment.getExternalStorageState();
		   if(state.equals(Environment.MEDIA_MOUNTED)){
		    return true;
		   }else{
		    return false;
		   }
		  }
}
