package it.quariza.treenewsstand.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a tree: its content and its children, in order.
 */
public class Tree<T>
{
    private final T content;
    private final List<Tree<T>> children = new ArrayList<Tree<T>>();

    public Tree(T content)
    {
        this.content = content;
    }

    public T getContent()
    {
        return content;
    }

    public List<Tree<T>> getChildren()
    {
        return children;
    }

    public boolean isLeaf()
    {
        return children.isEmpty();
    }
}
