package it.quariza.treenewsstand;

/**
 * What holds the shared catalogue model of the tree newsstand.
 */
public interface BackStage
{
    TreeNewsstand.TreeNewsstandModel getTreeModel();
}
