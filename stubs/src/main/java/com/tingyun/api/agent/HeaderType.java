// Stand-in for the APM agent API (com.tingyun.*), which no registry serves: how header values travel.
package com.tingyun.api.agent;

public enum HeaderType {
    MESSAGE, BASE64
}
