/*
 * Transactional interface for a key-value settings store, plus grouped reading and writing of SFTP
 * connection settings.
 */
package com.lantetia.upraise.services.tx.common;

import com.lantetia.upraise.vos.SftpSettings;
import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface SettingsService {
    String get(String key);

    String put(String key, String value);

    String remove(String key);

    SftpSettings getSftpSettings();

    void saveSftpSettings(SftpSettings settings);

    void updateKey(String oldKey, String newKey);
}
