/*
 * Contract for SFTP exchange of HRMS import files: downloading input files, uploading import
 * status files and testing connectivity.
 */
package com.lantetia.upraise.services.sftp;

import java.io.File;
import java.util.Map;

public interface SftpClientService {

	Map<String, File> readHrmsFiles(String inputFileName, int triggerType);
	
	void writeHrmsFilesImportStatus(Map<String, String> statusFiles, String inputFileName);

	boolean checkSftpSettings() throws Exception;

}
