/*
 * Checks the settings DubboRegistryConfigs derives from system properties for each protocol, and
 * the backup registry it adds when HA is on. Both tests share JVM-wide system properties and may
 * run in either order, so each one sets or clears the properties it reads.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ConsumerConfig;
import com.alibaba.dubbo.config.ProviderConfig;
import kd.bos.mservice.rpc.dubbo.config.KDRegistryConfig;
import org.junit.Test;

import static kd.bos.mservice.rpc.dubbo.DubboRegistryConfigs.getDubboRegistryConfigs;
import static org.junit.Assert.*;

public class DubboRegistryConfigsTest {

    /**
     * Gives the message of the Error a lookup throws, or null when the lookup succeeds.
     */
    private static String error(String protocol) {
        try {
            getDubboRegistryConfigs(protocol);
            return null;
        } catch (Error e) {
            return e.getMessage();
        }
    }

    @Test
    public void settingsPerProtocol() {
        // Cleared because haAddsBackupRegistry sets them and may run first.
        System.clearProperty("ha.component.enable");
        System.clearProperty("dubbo.registry.clusterSplit");
        System.setProperty("dubbo.registry.address", "localhost:2181/r");
        System.setProperty("cluster.name", "c1");
        System.setProperty("instance.id", "i1");
        System.setProperty("mservice.consumer.readTimeout", "5000");
        DubboRegistryConfigs dubbo = getDubboRegistryConfigs("dubbo");
        // Configs are cached per protocol name.
        assertSame(dubbo, getDubboRegistryConfigs("dubbo"));
        ConsumerConfig consumer = dubbo.getConsumerConfig();
        // Reading the consumer config has copied mservice.consumer.readTimeout into Dubbo's
        // dubbo.consumer.timeout.
        assertEquals("5000", System.getProperty("dubbo.consumer.timeout"));
        assertEquals("5000 0 healthactive activelimit netty4", consumer.getTimeout() + " " + consumer.getRetries()
                + " " + consumer.getLoadbalance() + " " + consumer.getFilter() + " " + consumer.getClient());
        ProviderConfig provider = dubbo.getProviderConfig();
        assertEquals("netty4 healthactive i1", provider.getServer() + " " + provider.getLoadbalance() + " "
                + provider.getParameters().get("instance.id"));
        assertEquals(20880, (int) dubbo.getProtocolConfig().getPort());
        assertEquals(200, (int) dubbo.getProtocolConfig().getThreads());
        KDRegistryConfig registry = (KDRegistryConfig) dubbo.getRegistryConfig();
        // Address localhost:2181/r splits into host localhost:2181 and root "/r/". With
        // clusterSplit unset and cluster name c1, the root becomes /r/kdubbo/c1.
        assertEquals("zookeeper localhost:2181 /r/kdubbo/c1", registry.getProtocol() + " " + registry.getAddress()
                + " " + registry.getRoot());
        assertEquals(1, dubbo.getRegistryConfigs().size());

        DubboRegistryConfigs http = getDubboRegistryConfigs("http");
        assertEquals("simple tomcat 2880", http.getConsumerConfig().getClient() + " "
                + http.getProviderConfig().getServer() + " " + http.getProtocolConfig().getPort());
        // Each protocol builds its own registry object.
        assertNotSame(dubbo.getRegistryConfig(), http.getRegistryConfig());
        // Set before the first "rest" lookup, as configs are cached once built.
        System.setProperty("rest.protocol.port", "8080");
        DubboRegistryConfigs rest = getDubboRegistryConfigs("rest");
        assertEquals("netty4 8080", rest.getProviderConfig().getServer() + " " + rest.getProtocolConfig().getPort());
    }

    @Test
    public void haAddsBackupRegistry() {
        System.setProperty("ha.component.enable", "true");
        System.setProperty("dubbo.registry.clusterSplit", "false");
        System.clearProperty("dubbo.registry.address");
        // A failed lookup isn't cached: the next call re-reads the properties and stops at the
        // next missing one.
        assertEquals("Dubbo starting failed, dubbo.registry.address is not configured.", error("ha"));
        System.setProperty("dubbo.registry.address", "localhost:2181");
        assertEquals("Dubbo starting failed, dubbo.registry.address.backup is not configured.", error("ha"));
        // The backup address comes from ha.zookeeper.backup, though the message names
        // dubbo.registry.address.backup.
        System.setProperty("ha.zookeeper.backup", "localhost:2182/b");
        DubboRegistryConfigs ha = getDubboRegistryConfigs("ha");
        KDRegistryConfig backup = (KDRegistryConfig) ha.getBackupRegistryConfig();
        assertEquals(2, ha.getRegistryConfigs().size());
        // The backup is the consumer's second registry.
        assertSame(backup, ha.getConsumerConfig().getRegistries().get(1));
        assertFalse(ha.getRegistryConfig().isCheck() || backup.isCheck());
        assertEquals("localhost:2182 /b/dubbo true", backup.getAddress() + " " + backup.getRoot() + " "
                + backup.getFaultTolerant());
        // With clusterSplit false and no path in the address, the primary root is "/dubbo", while
        // the backup's "/b" path gives "/b/dubbo".
        assertEquals("/dubbo", ((KDRegistryConfig) ha.getRegistryConfig()).getRoot());
    }
}
