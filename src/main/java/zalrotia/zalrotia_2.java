/*
 * Declares an empty public class with no fields or methods.
 */
package zalrotia;

public class zalrotia_2 {
}
