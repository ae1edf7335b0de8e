/*
 * Adds int settings and parameter names to the typed settings response, and registers under the
 * ResponseKey field SETTINGCOMBINATION instead of SETTINGS.
 */
package dac.data;

public class TypeSettingXTResponseKey extends TypeSettingResponseKey {
		private static final long serialVersionUID = -834601668815651051L;
		
		/**
		 * Both arrays are held by reference, exactly as passed in.
		 */
		private int[] xtSettings;
		private String[] names;
		
		public TypeSettingXTResponseKey(String id) {
			// Passes field SETTINGCOMBINATION to ResponseKey instead of the default SETTINGS.
			super(id, SETTINGCOMBINATION);
		}
		
		public void setXTSettings(int[] settings) {
			this.xtSettings = settings;
		}

		public int[] getXTSettings() {
			return xtSettings;
		}
		
		public void setXTParameterNames(String[] names) {
			this.names = names;
		}

		public String[] getXTParameterNames() {
			return names;
		}
		
}
