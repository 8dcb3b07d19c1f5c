/*
 * One JUnit 5 test asserting that 2 + 2 equals 4.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AdditionTest {

    @Test
    void addsTwoNumbers() {
        assertEquals(4, 2 + 2);
    }
}
