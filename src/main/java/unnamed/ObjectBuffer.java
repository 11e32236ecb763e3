/*
 * Holds an Object array of the size given on construction.
 */
package unnamed;

public abstract class ObjectBuffer{ public Object[] elements; public ObjectBuffer(int size){elements=new Object[size];} }
