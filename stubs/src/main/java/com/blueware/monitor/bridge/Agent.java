// Stand-in for the APM agent's bridge (com.blueware): the agent, holding one transaction per thread.
package com.blueware.monitor.bridge;

public class Agent {

    private final ThreadLocal<Transaction> transaction = ThreadLocal.withInitial(Transaction::new);

    public Transaction getTransaction() {
        return transaction.get();
    }

    // Ends this thread's transaction and returns it; the next getTransaction() starts a new one.
    public Transaction endTransaction() {
        Transaction ended = transaction.get();
        transaction.remove();
        return ended;
    }
}
