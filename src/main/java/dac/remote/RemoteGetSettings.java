/*
 * Serializable reply of remoteGetSettings, holding a result flag plus twelve material types and
 * twelve settings.
 */
package dac.remote;

import com.peldalin.gg.common.MaterialType;

import java.io.Serializable;

public class RemoteGetSettings implements Serializable {
	
	private static final long serialVersionUID = -579498240700531887L;
	
	public boolean result;
	public MaterialType[] types = new MaterialType[12];
	public short[] settings = new short[12];
}
