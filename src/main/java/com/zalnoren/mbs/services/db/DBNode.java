package com.zalnoren.mbs.services.db;

import com.zalnoren.util.io.Externalizable;

import java.io.IOException;

/**
 * Node interface in the DB used to traverse through the nodes of the database.
 * 
 */
public interface DBNode {

    /**
     * Returns path name of the node
     * @return String
     */
    String getName();
    
    /**
     * Returns next child of the same level
     * 
     * @return the next DBNode
     * @throws IOException If the next node can not be determined
     */
    DBNode next() throws IOException;
    
    /**
     * Returns the first child if there is one
     * 
     * @return the first child
	 * @throws IOException If the child node can not be determined
     */
    DBNode firstChild() throws IOException;
    
    /**
     * Finds a node in the sub tree under this one
     * 
     * @param path the relative path, from this
     * @return found node or <code>null</code> if not found
	 * @throws IOException If search exception occurs
     */
    DBNode find(String path) throws IOException;
    
    /**
     * Returns the parent of this node
     * 
     * @return the parent node
	 * @throws IOException If parent node can not be determined
     */
    DBNode parent() throws IOException;
 
    /**
     * Gets the node value
     * 
     * @return the node value
	 * @throws IOException If the node value can not be obtained
     */
    Object getValue() throws IOException;

    /**
     * Gets the node int value
     * 
     * @return the node value
     * @throws IOException If the node value can not be obtained
     */
    int getIntValue() throws IOException;
  
    /**
     * Gets the node long value
     * 
     * @return the node value
     * @throws IOException If the node value can not be obtained
     */
    long getLongValue() throws IOException;
    
    /**
     * Gets the node double value
     * 
     * @return the node value
     * @throws IOException If the node value can not be obtained
     */
    double getDoubleValue() throws IOException;
    
    /**
     * Gets the node value
     * 
     * @param ext to restore the snapshot to
	 * @throws IOException If the node value can not be obtained
     */
    void getValue(Externalizable ext) throws IOException;

    /**
     * @see DB#getValue(String[], byte[], int, int)
     */
    int getValue(byte[] b, int off, int len) throws IOException;
    
    /**
     * Sets the node value.
     * @param value the value to set
     * @param type the type of the value
     * @throws IOException with message "Error while setting datas .. ", but changes should be seen immediately
     * @throws IOException If the value can not be set to node
     */
    void setValue(Object value, int type) throws IOException;

    
    /**
     * Sets the node int value.
     * @param value
     *            a {@link DB#INT} value
     * @throws IOException If the value can not be set to node
     */
    void setValue(int value) throws IOException;

    
    /**
     * Sets the node long value
     * @param value
     *            a {@link DB#LONG} value
     * @throws IOException If the value can not be set to node
     */
    void setValue(long value) throws IOException;
    
    /**
     * Sets the node double value
     * @param value
     *            a {@link DB#DOUBLE} value
     * @throws IOException If the value can not be set to node
     */
    void setValue(double value) throws IOException;

    /**
     * Marks the node as not valid
     * @throws IOException If the node can not be invalidated
     */
	void delete() throws IOException;
    
	/**
	 * Deletes all of its predecessors (left from) recursively and marks the nodeas not valid
	 * @throws IOException If successors can not be detected or invalidated
	 */
	void deleteAllBefore() throws IOException;

	/**
	 * Gets the node type, one of the {@link DB} type constants
	 * @return the node type
	 */
	byte getType();
	
	/**
	 * Checks the node validity
	 * @return true if the node is valid or false if it is not
     * @throws IOException If validity check failed
	 */
    boolean isValid() throws IOException;
}
