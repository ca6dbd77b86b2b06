// Stand-in for the APM agent's bridge (com.blueware): how strongly a transaction name was set.
package com.blueware.monitor.bridge;

public enum TransactionNamePriority {
    CUSTOM_HIGH
}
