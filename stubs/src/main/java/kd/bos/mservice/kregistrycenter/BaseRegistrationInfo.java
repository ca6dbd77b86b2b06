// Stand-in for the platform registry center's registration: keeps what is set.
package kd.bos.mservice.kregistrycenter;

/**
 * Each setter stores its argument in the public field of the same name, which callers can also
 * read directly.
 */
public class BaseRegistrationInfo {

    public String protocol;
    public String host;
    public int port;
    public String clusterName;
    public boolean enable;
    public String group;
    public String serviceInterface;
    public String instanceId;
    public boolean ephemeral;
    public String identityString;
    public String serviceKey;

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setServiceInterface(String serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public void setEphemeral(boolean ephemeral) {
        this.ephemeral = ephemeral;
    }

    public void setIdentityString(String identityString) {
        this.identityString = identityString;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }
}
