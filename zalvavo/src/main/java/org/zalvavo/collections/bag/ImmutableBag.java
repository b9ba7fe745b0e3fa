/*
 * Declares a read-only collection contract supporting iteration, positional access, size checks
 * and membership tests.
 */
package org.zalvavo.collections.bag;

public interface ImmutableBag<E> extends Iterable<E>{

    public E get(int index);
    
    public E getOrNull(int index);
    
    public int size();

    public boolean isEmpty();
    
    public boolean contains(E element);

}
