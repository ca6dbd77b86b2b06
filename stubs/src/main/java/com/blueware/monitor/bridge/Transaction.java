// Stand-in for the APM agent's bridge (com.blueware): a transaction that records what plug-ins do to it.
package com.blueware.monitor.bridge;

public class Transaction {

    private final CrossProcessState crossProcessState = new CrossProcessState();
    private boolean webTransaction;
    private boolean ignored;
    private TransactionNamePriority namePriority;
    private String name;

    public void convertToWebTransaction() {
        webTransaction = true;
    }

    public CrossProcessState getCrossProcessState() {
        return crossProcessState;
    }

    // The name is the category and the parts joined by "/"; override is not modelled.
    public void setTransactionName(TransactionNamePriority priority, boolean override, String category,
            String... parts) {
        StringBuilder builder = new StringBuilder(category);
        for (String part : parts) {
            builder.append('/').append(part);
        }
        namePriority = priority;
        name = builder.toString();
    }

    public void ignore() {
        ignored = true;
    }

    public boolean isWebTransaction() {
        return webTransaction;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public TransactionNamePriority getNamePriority() {
        return namePriority;
    }

    public String getName() {
        return name;
    }
}
