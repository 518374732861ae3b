/*
 * Separate activity class for the download notification's retry dialog, otherwise the same as
 * Retry.
 */
package ee.belnoren;

public class Retry2 extends Retry {
}
