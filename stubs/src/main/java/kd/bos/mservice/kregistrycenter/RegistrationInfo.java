// Stand-in for the platform registry center's service registration: keeps the URL parameters, the
// paths and the registry it goes to.
package kd.bos.mservice.kregistrycenter;

import java.util.Map;

public class RegistrationInfo extends BaseRegistrationInfo {

    public final Map<String, String> parameters;
    public String servicePath;
    public String categoryPath;
    public String[] categoriesPath;
    public String fullUrl;
    public String rootPath;
    public String registryAddress;
    public String username;
    public String password;

    public RegistrationInfo(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setServicePath(String servicePath) {
        this.servicePath = servicePath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public void withRegistryUrl(String registryAddress, String username, String password) {
        this.registryAddress = registryAddress;
        this.username = username;
        this.password = password;
    }
}
