package dac.awt;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files ending in "." + the given extension,
 * in any letter case.
 */
public class DacFileFilter extends FileFilter {

   private final String extension;

   public DacFileFilter(String extension) {
      this.extension = extension.toLowerCase();
   }

   @Override
   public boolean accept(File f) {
      return f.isDirectory() || f.getName().toLowerCase().endsWith("." + extension);
   }

   @Override
   public String getDescription() {
      return "*." + extension;
   }
}
