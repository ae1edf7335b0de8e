/*
 * Extends SizedRealField so that text set in code also updates the inherited leftCount, rightCount
 * and separatorEntered, matching the state that typing would leave. The input is sorted into four
 * cases by where the separator sits: empty, no separator, separator at the end, or digits on both
 * sides.
 */
package dac.awt;

import dac.util.Util;

// A field for decimal numbers; setText pads the integer part with spaces and
// the fraction part with zeros to their maximum widths.

public class NumberField extends SizedRealField {

   private static final long serialVersionUID = -6932656932902349406L;

   public NumberField(int l, int r){
      super(l, r);
   }
   
  @Override
  public void setText(String text){
     StringBuilder sb = new StringBuilder(leftMax+rightMax);
     String s = text.trim();
     int len = s.length();
     int idx = s.indexOf(separator);
     // Empty or blank input clears the field and resets all counters.
     if (s.equals("")){
        super.setText("");
        leftCount = 0;
        rightCount = 0;
        separatorEntered = false;
        return;
     }else if ( idx == -1 ){
        if (rightMax==0){
           sb.append( Util.pad(s, leftMax, ' ', false) );
           separatorEntered = false;
        }else{
           sb.append( Util.pad(s, leftMax, ' ', false) );
           sb.append( separator );
           sb.append( Util.pad("", rightMax, '0', false) );
           separatorEntered = true;
        }
        leftCount = len;
        rightCount = 0;
     }else if ( idx==(len-1)){
        sb.append( Util.pad(s.substring(0,idx), leftMax, ' ', false) );
        sb.append( separator );
        sb.append( Util.pad("", rightMax, '0', false) );
        separatorEntered = true;
        leftCount = idx;
        rightCount = 0;
     }else{
        sb.append( Util.pad(s.substring(0,idx), leftMax, ' ', false) );
        sb.append( separator );
        sb.append( Util.pad(s.substring(idx+1,len), rightMax, '0', true) );
        separatorEntered = true;
        leftCount = idx;
        rightCount = len - leftCount - 1;
     }
     // Trimming removes spaces left by the padding, so the stored text may be shorter than leftMax
     // + rightMax + 1.
     super.setText(sb.toString().trim());
  }
}
