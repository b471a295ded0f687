/*
 * Splits a list of Transactionable items into fixed-size batches under one transaction id, and can
 * rebuild such a transaction from items that already carry transaction and batch ids. The first
 * constructor assigns a new random id and takes the batch size as given. The second checks that
 * all ids agree, sorts the items by batch id and infers the batch size. getBatch returns views
 * into the stored list, and groupIntoTransactions uses the second constructor once per distinct
 * transaction id.
 */
package ie.velvinor.safetrx.utils;

import ie.velvinor.delphinus.domain.Transactionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Transaction<T extends Transactionable> {
    private final int batchSize;
    private final List<T> listToBatch;
    private final int numberOfBatches;
    private final String transactionId;

    /**
     * Comparing by length first gives numeric order for unsigned decimal ids without parsing them.
     * A null batch id throws NullPointerException.
     */
    private static Comparator<Transactionable> BatchIdComparator = new Comparator<Transactionable>() {
        @Override
        public int compare(Transactionable lhs, Transactionable rhs) {
            String l = lhs.getBatchId();
            String r = rhs.getBatchId();
            if (l.length() != r.length()) {
                return Integer.compare(l.length(), r.length());
            }
            return l.compareTo(r);
        }
    };

    /**
     * The list is stored as given, so later changes to it change what getBatch returns. A
     * batchSize of 0 makes calculateNumofBatches throw ArithmeticException.
     */
    public Transaction(int batchSize, List<T> listToBatch) {
        this.transactionId = UUID.randomUUID().toString();
        this.batchSize = batchSize;
        this.listToBatch = listToBatch;
        this.numberOfBatches = calculateNumofBatches(listToBatch, batchSize);
    }

    /**
     * The caller's list is sorted in place. An empty list gives a null id and the exception below.
     */
    public Transaction(List<T> listToBatch) {
        this.transactionId = extractTransId(listToBatch);
        if(transactionId == null) {
            throw new IllegalArgumentException("Transactionables list cannot be empty and must contain transaction ids.");
        }
        // Batch ids are compared by length, then as strings, so "2" sorts before "10".
        Collections.sort(listToBatch, BatchIdComparator);

        this.listToBatch = listToBatch;
        // The batch size is inferred as the number of items in batch "0". For example, batch ids
        // 0,0,0,1,1,1,2 give a size of 3 and 3 batches. With no batch "0" the size is 0, and the
        // division in calculateNumofBatches throws ArithmeticException.
        this.batchSize = calculateBatchSize(listToBatch);
        this.numberOfBatches = calculateNumofBatches(listToBatch, this.batchSize);
    }

    /**
     * Checks each transactionable is for same transaction, and returns that transaction Id
     */
    private static <T extends Transactionable> String extractTransId(List<T> transactionables) {
        String thisTransactionId = null;
        for(T transactionable : transactionables) {
            if(thisTransactionId==null) {
                thisTransactionId = transactionable.getTransId();
            } else if(!thisTransactionId.equals(transactionable.getTransId())) {
                // Every item must share the first item's id; the first mismatch stops the scan.
                throw new IllegalArgumentException("Transaction Id must be the same for all transactionables");
            }
        }
        return thisTransactionId;
    }

    private static <T extends Transactionable> int calculateNumofBatches(List<T> listToBatch, int batchSize) {
        // Integer division rounded up. For example, 10 items with size 3 give 3, and since 9 < 10
        // the result becomes 4. An empty list gives 0 batches.
        int numberOfBatches = listToBatch.size()/batchSize;
        if(batchSize * numberOfBatches < listToBatch.size()) {
            numberOfBatches += 1;
        }
        return numberOfBatches;
    }

    private static <T extends Transactionable> int calculateBatchSize(List<T> transactionables) {
        int batchSize = 0;
        for(T transactionable : transactionables) {
            if(transactionable.getBatchId().equals("0")) {
                batchSize++;
            }
        }
        return batchSize;
    }

    public int getNumberOfBatches() {
        return this.numberOfBatches;
    }

    public int getBatchSize() {
        return this.batchSize;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public List<T> getBatch(int batchIndex) {
        // For example, with size 3 and 7 items, index 2 gives from 6 and to 9, which is clamped to
        // 7, so the last batch holds one item. An index past the end throws, and so does a
        // negative one through subList.
        int from = batchIndex * batchSize;
        int to = (batchIndex + 1) * batchSize;

        if (from >= this.listToBatch.size()) {
            throw new IndexOutOfBoundsException();
        }

        if (to > this.listToBatch.size()) {
            to = this.listToBatch.size();
        }

        // subList returns a view backed by the stored list, so changing the list structurally
        // afterwards invalidates the returned batch.
        return this.listToBatch.subList(from, to);
    }

    public static <T extends Transactionable> List<Transaction<T>> groupIntoTransactions(List<T> transactionables) {
        Map<String, List<T>> transMap = new HashMap<>();

        for(T transactionable: transactionables) {
            // Grab the transaction id
            String transactionId = transactionable.getTransId();

            List<T> trans = transMap.get(transactionId);
            if(trans==null) {
                trans = new ArrayList<>();
                transMap.put(transactionId, trans);
            }
            trans.add(transactionable);
        }
        List<Transaction<T>> trans = new ArrayList<Transaction<T>>();
        // HashMap iteration order is unspecified, so the transactions come back in no particular
        // order. Each group is nonempty and shares one id, so the list constructor only throws
        // when a group has no batch "0".
        for(String key : transMap.keySet()) {
            trans.add(new Transaction<T>(transMap.get(key)));
        }
        return trans;
    }
}
