/*
 * Pairs a module name with a version as a value whose equality and hash both use the two fields,
 * either of which may be null.
 */
package com.alibaba.dubbo.rpc.cluster.extension.zsmart;

/**
 * 模块名和模块版本。Two ModuleInfo with the same name and version are equal, so a HashSet keeps
 * one of them.
 *
 **/
public class ModuleInfo {

    private final String moduleName;

    private final String version;

    public ModuleInfo(String moduleName, String version) {
        this.moduleName = moduleName;
        this.version = version;
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModuleInfo)) {
            return false;
        }
        ModuleInfo other = (ModuleInfo) o;
        // A null field equals only a null field, and instanceof also accepts instances of
        // subclasses.
        return (moduleName == null ? other.moduleName == null : moduleName.equals(other.moduleName))
                && (version == null ? other.version == null : version.equals(other.version));
    }

    @Override
    public int hashCode() {
        // For example, name "a" and a null version give 31 * 97 + 0 = 3007.
        return 31 * (moduleName == null ? 0 : moduleName.hashCode()) + (version == null ? 0 : version.hashCode());
    }
}
