/*
 * Pairs a ResponseKey with a timestamp in milliseconds. A time of zero means "not set" and
 * displays as an empty string; any other time displays as hours and minutes.
 */
package dac.awt;

import dac.data.ResponseKey;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KeyCell {
   private static final SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
   
   public final ResponseKey key;
   public long time;
   
   public KeyCell(ResponseKey key){
      this.time = 0L;
      this.key = key;
   }
   
   public void updateTime(long timeStamp){
      this.time = timeStamp;
   }

   @Override
   public String toString(){
      if (this.time == 0L) return "";
      else return formatter.format(new Date(this.time));
   }
}
