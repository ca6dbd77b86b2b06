// Stand-in for the platform's instance status, sent back to the consumer.
package kd.bos.mservice.monitor;

import java.io.Serializable;

public class MserviceStatus implements Serializable {
}
