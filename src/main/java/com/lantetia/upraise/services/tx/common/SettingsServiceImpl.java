/*
 * Keeps settings by passing key-value calls straight to SettingsDAO, and stores SFTP settings
 * under six fixed keys. getSftpSettings reads those keys through get and converts them, while
 * saveSftpSettings writes them through put, so the two must share key names and the
 * blank-directory marker.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.dao.common.SettingsDAO;
import com.lantetia.upraise.vos.SftpSettings;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SettingsServiceImpl implements SettingsService {
    private final SettingsDAO dao;

    public SettingsServiceImpl(SettingsDAO dao){ this.dao = dao; }

    @Override
    public String get(String key) { return dao.get(key); }

    @Override
    public String put(String key, String value) { return dao.put(key, value); }

    @Override
    public void updateKey(String oldKey, String newKey) {
        dao.updateKey(oldKey, newKey);
    }

    @Override
    public String remove(String key) {
        return dao.remove(key);
    }

    @Override
    public SftpSettings getSftpSettings() {
        SftpSettings settings= new SftpSettings();
        String enabledStr = this.get("SFTP_ENABLED");

        // Boolean.valueOf gives false for null or for any value other than "true", ignoring case,
        // so a missing key reads as disabled.
        Boolean enabled = Boolean.valueOf(enabledStr);

        String hostName = this.get("SFTP_HOST");
        String portStr = this.get("SFTP_PORT");
        // NumberUtils.toInt returns 0 when the port is missing or not a number.
        int port = NumberUtils.toInt(portStr);
        String username = this.get("SFTP_USER");
        String password = this.get("SFTP_PASSWORD");
        String directory = this.get("SFTP_FILE_DIR");
        settings.setEnableHrmsSync(enabled);
        settings.setHostName(hostName);
        settings.setPort(port);
        settings.setUsername(username);
        settings.setPassword(password);
        // "-1" is what saveSftpSettings stores for a blank directory, so it is turned back into an
        // empty string here.
        settings.setDirectory("-1".equals(directory) ? "" : directory);

        return settings;
    }

    @Override
    public void saveSftpSettings(SftpSettings settings) {
        this.put("SFTP_ENABLED", Boolean.toString(settings.isEnableHrmsSync()));
        this.put("SFTP_HOST", settings.getHostName());
        this.put("SFTP_PORT", Integer.toString(settings.getPort()));
        this.put("SFTP_USER", settings.getUsername());
        // A null password leaves the stored one unchanged, so a save without a password keeps the
        // old value.
        if (settings.getPassword() != null) {
            this.put("SFTP_PASSWORD", settings.getPassword());
        }
        this.put("SFTP_FILE_DIR", StringUtils.isNotBlank(settings.getDirectory())?settings.getDirectory():"-1");
    }

}
