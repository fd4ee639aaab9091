/*
 * Contract for turning a FileModel into an encrypted or decrypted FileModel.
 */
package com.ixnonia.android.common;

import java.io.IOException;

public interface Encryption {
	public FileModel encrypt(FileModel in) throws IOException;
	
	public FileModel decrypt(FileModel in);
	
}
