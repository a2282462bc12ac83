/*
 * Holds script versions in one process-wide ConcurrentHashMap keyed by script path. It is reached
 * only through the shared INSTANCE, since the constructor is private.
 */
package kd.sdk.kingscript.lib.version;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalMemoryScriptVersionStore implements ScriptVersionStore {
  public static final LocalMemoryScriptVersionStore INSTANCE = new LocalMemoryScriptVersionStore();
  private Map<String, String> versionMap = new ConcurrentHashMap<>();

  private LocalMemoryScriptVersionStore() {
  }

  @Override
  public void setVersion(String scriptPath, String version) {
    versionMap.put(scriptPath, version);
  }

  @Override
  public String getVersion(String scriptPath) {
    return versionMap.get(scriptPath);
  }

  @Override
  public void clearVersion(String scriptPath) {
    versionMap.remove(scriptPath);
  }

  /**
   * Not part of the interface; ScriptVersionManager calls it when this store is the active one,
   * and also clears its path aliases at the same time.
   */
  public void clearAll() {
    versionMap.clear();
  }
}
