package se.dradedex.component;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.AbstractList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A word list that threads share.
 */
class WordListTest {

    @Test
    void clearFromAnotherThreadWaitsForAnAddAllUnderWay() throws Exception {
        WordList list = new WordList();
        Thread clearer = new Thread(list::clear);
        // The second word is handed over only once the clear had time to run
        List<String> words = new AbstractList<String>() {
            public String get(int i) {
                if (i == 1) {
                    clearer.start();
                    try {
                        clearer.join(500);
                    } catch (InterruptedException ex) {
                    }
                }
                return i == 0 ? "A" : "B";
            }

            public int size() {
                return 2;
            }
        };
        list.addAll(words);
        clearer.join();
        assertEquals(List.of(), list.getList());
    }
}
