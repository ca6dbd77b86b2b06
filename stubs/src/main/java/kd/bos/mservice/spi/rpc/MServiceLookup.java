// Stand-in for the platform's service lookup SPI.
package kd.bos.mservice.spi.rpc;

public interface MServiceLookup {

    <T> T lookup(Class<T> clazz, String appId);

    <T> T lookupHttp(Class<T> clazz, String appId, String dataCodecType);

    <T> T lookupEndpoint(Class<T> clazz, String ip, String port);
}
