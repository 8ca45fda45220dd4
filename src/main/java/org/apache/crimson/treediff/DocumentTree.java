package org.apache.crimson.treediff;

import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.crimson.parser.Parser;
import org.apache.crimson.tree.ElementEx;
import org.apache.crimson.tree.ElementNode;
import org.apache.crimson.tree.XmlDocument;
import org.apache.crimson.tree.XmlDocumentBuilder;
import org.apache.crimson.tree.XmlWriteContext;
import org.w3c.dom.CharacterData;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * Holds the DOM tree of an XML document and provides editing operations
 * (insert, delete, move, swap, split, collapse, update) on it.
 */
public class DocumentTree {
    ///////////////////////////////////////////////////////////
    // instance variables
    ///////////////////////////////////////////////////////////
    private               boolean      buildInfo = false;
    private               String       filename = null;
    private XmlDocument                _document = null;
    private Node                       rootNode = null;
    private Vector                     levelContainer = new Vector(); // a Vector of level Vectors
    /**
     * Keyed by DOM node type. Each value maps a data-string hash code to the Vector of nodes with
     * that hash.
     */
    private Hashtable                  leafNodeInfo = new Hashtable(); // all the values stored in a hashtable on their types
    private Hashtable                  node2valueId = new Hashtable(); // maps nodes to leaf node ids
    /**
     * Each value is a single Node or a Vector of Nodes sharing the id.
     */
    private Hashtable                  valueId2node = new Hashtable(); // maps leaf node ids to leaf nodes

    /**
     * Constructor for the DocumentTree object
     *
     *@param  filename  path and filename of the document location
     */
    public DocumentTree(String filename) {
        this(filename, false);
    }

    /**
     * Constructor for the DocumentTree object
     *
     *@param  filename   path and filename of the document location
     *@param  buildInfo  true if the per-level node containers should be built
     */
    public DocumentTree(String filename, boolean buildInfo) {
        this.buildInfo = buildInfo;
        this.filename = filename;
        read();
        // initalize leafnodeinfo
        leafNodeInfo.put(new Integer(Node.TEXT_NODE), new Hashtable()); // TEXT
        leafNodeInfo.put(new Integer(Node.COMMENT_NODE), new Hashtable()); // COMMENT
        leafNodeInfo.put(new Integer(Node.CDATA_SECTION_NODE), new Hashtable()); // CDATA
        leafNodeInfo.put(new Integer(Node.ENTITY_REFERENCE_NODE), new Hashtable()); // ENTITY REF
        leafNodeInfo.put(new Integer(Node.PROCESSING_INSTRUCTION_NODE), new Hashtable()); // PI
        leafNodeInfo.put(new Integer(Node.ELEMENT_NODE), new Hashtable()); // ELEMENT
    }

    /**
     * assigns an unique id to each parent node based on unique leaf ids at level the below the parent
     *
     *@param  parent  the element node to assign an id to
     *@return         the assigned id, or null if the node is not an element
     */
    String assignIdToParent(Node parent) {
        if (!(parent instanceof ElementEx)) {
            System.err.println("assignIdToParent: illegal parent node type");
            return null;
        }

        String id = "";
        NodeList children = (NodeList) parent;
        int length = children.getLength();
        for (int i = 0; i < length; i++) {
            // Joins the ids of all direct children in order, each with a ":" prefix. Children with
            // ids "[3]97(0)" and "x" give ":[3]97(0):x". A child with no id adds ":null", and an
            // element with no children gets "". Child ids must therefore be assigned first.
            id = id + ":" + getIdForNode(children.item(i));
        }
        setIdForNode(parent, id);
        return id;
    }

    ///////////////////////////////////////////////////////////
    // XML Tree Editing Operations
    ///////////////////////////////////////////////////////////
    /**
     * block move operations for DocumentTree from <from>
     * to <to>, inclusive
     *
     *@param  parent       node whose children are moved
     *@param  destination  node the children are moved into
     *@param  from         index of the first child to move
     *@param  to           index of the last child to move
     */
    public void blockMove(Node parent, Node destination, int from, int to) {
        if (parent == null || destination == null) {
            System.err.println("blockMove: nodes are null");
            return;
        }

        if (!((parent instanceof ElementEx) && (destination instanceof ElementEx))) {
            System.err.println("blockMove: nodes types are illegal");
            return;
        }

        // swap from and to if from is later than to
        if (from > to) {
            // XOR swap with no temporary variable, e.g. from=5, to=2 gives from=2, to=5. It works
            // because from and to are separate variables.
            from = from ^ to;
            to = to ^ from;
            from = from ^ to;
        }

        // Checked after ordering, so 'to' is the larger index and must be below the child count.
        if (((NodeList) parent).getLength() <= to) {
            System.err.println("blockMove: index out of range");
            return;
        }

        Node item = null;
        for (int i = from; i <= to; i++) {
            // Each call to move detaches the child from parent, so the rest shift left and the
            // next child to move is always at 'from'. It is appended to destination, so the block
            // keeps its order after destination's own children. For example, moving children 2..4
            // of A B C D E into a node holding X gives X C D E.
            item = ((NodeList) parent).item(from); // the next child to move is always at position 'from'
            if (item != null) {
                move(item, destination, ((NodeList) destination).getLength());
            }
        }
    }

    /**
     * walks the tree depth first and assigns an id to every leaf node based on its type and data
     */
    void buildLeafInfo() {
        int level = 0;
        String nodeString = null, nodeId = null;
        Node node = rootNode, rootParent = rootNode, nextSibling = null;
        while (node != null) {
            if (buildInfo) {
                // add current node to LevelVector
                int vectorSize = levelContainer.size();
                // Grows levelContainer lazily so that the entry at 'level' exists before the node
                // is added. Each entry holds the nodes of one depth in depth-first order. The root
                // is at level 0.
                if (vectorSize <= level) {
                    for (int i = vectorSize; i <= level; i++) {
                        levelContainer.addElement(new Vector());
                    }
                }
                ((Vector) levelContainer.elementAt(level)).addElement(node);
            }

            // switch according to the node type
            switch (node.getNodeType()) {
                case Node.DOCUMENT_NODE:
                case Node.ELEMENT_NODE:
                case Node.DOCUMENT_FRAGMENT_NODE:
                    // children take preference when traversing through the tree
                    Node firstChild = node.getFirstChild();
                    if (firstChild != null) {
                        node = firstChild;
                        level++;
                        continue;
                    }
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                case Node.ENTITY_REFERENCE_NODE:
                case Node.PROCESSING_INSTRUCTION_NODE:
                case Node.COMMENT_NODE:
                    {
                        Node leafNode = node;
                        // get the node's data
                        nodeString = getDataString(leafNode);

                        if (nodeString != null && !nodeString.equals("")) {
                            // get it's type
                            Integer nodeTypeInteger = new Integer(leafNode.getNodeType());
                            // get it's type based value container
                            Hashtable valueMap = (Hashtable) leafNodeInfo.get(nodeTypeInteger);
                            // get the container for specific nodesString's from valueMap
                            Integer nodeStringInteger = new Integer(nodeString.hashCode());
                            Vector valueVector = (Vector) valueMap.get(nodeStringInteger);
                            // else create it
                            if (valueVector == null) {
                                valueVector = new Vector();
                            }
                            // Assign the nodeId
                            nodeId = null;
                            int vectorSize = valueVector.size();
                            if (vectorSize > 0) {
                                boolean found = false;
                                for (int i = 0; i < vectorSize; i++) {
                                    // retrieve the node in the vector
                                    Node retrievedNode = (Node) valueVector.elementAt(i);
                                    // Nodes whose data string is equal share one id, so repeated
                                    // content maps to the same id. Processing instructions are
                                    // compared on their data only, not their target.
                                    if (nodeString.equals(getDataString(retrievedNode))) {
                                        nodeId = getIdForNode(retrievedNode);
                                        setIdForNode(leafNode, nodeId);
                                        found = true;
                                        break;
                                    }
                                }
                                // no node existed at all which equaled the specific node we are looking for
                                if (!found) {
                                    // Ids have the form "[type]hash(n)". A text node "a" that is
                                    // first in its bucket gets "[3]97(0)". A different string with
                                    // the same hash code gets the current bucket size as n. For
                                    // example, it gets "(2)" if two nodes already share that hash.
                                    nodeId = "[" + leafNode.getNodeType() + "]" + nodeStringInteger + "(" + vectorSize + ")";
                                    setIdForNode(leafNode, nodeId);
                                }
                            } else {
                                nodeId = "[" + leafNode.getNodeType() + "]" + nodeStringInteger + "(0)";
                                setIdForNode(leafNode, nodeId);
                            }
                            // add the node to its value container
                            valueVector.addElement(leafNode);
                            // update the changes to the hashtable
                            valueMap.put(nodeStringInteger, valueVector);
                        }
                    }
                // The leaf case falls through to here on purpose, so every visited node goes on to
                // the climb-back step below.
                case Node.ATTRIBUTE_NODE:
                case Node.ENTITY_NODE:
                case Node.DOCUMENT_TYPE_NODE:
                    break;
                default:
                    // An unknown node type ends the whole walk at once. Nodes after it get no ids
                    // and no level entries.
                    System.err.println("buildLevelInfo: unknown node type: " + node.getNodeType());
                    return;
            }
            // attempt to return back up the tree
            Node prevNode = node;
            // Climbs parents until one has a next sibling, decreasing the level once per step.
            // Reaching the root ends the walk, so siblings of the root element are never visited.
            while (prevNode != null && prevNode != rootParent) {
                nextSibling = prevNode.getNextSibling();
                if (nextSibling != null) {
                    break;
                }
                prevNode = prevNode.getParentNode();
                level--;
            }
            if (prevNode == null || prevNode == rootParent) {
                return;
            }
            node = nextSibling;
        }
    }

    private int charIndex(char [] chars, int begin, int end, char _charAt) {
        // Searches from begin up to end, exclusive. Returns -1 if the character is absent.
        for (int i = begin; i < end; i++) {
            if (chars[i] == _charAt) {
                return i;
            }
        }
        return -1;
    }

    /**
     * returns the number of characters that two strings match
     *
     *@param  string1         the 1st string
     *@param  string2         the 2nd string
     *@param  caseSensitive  true if case sensitivity is desired, false otherwise
     *@return                 number of leading characters the two strings have in common
     */
    static int charactersMatched(String string1, String string2, boolean caseSensitive) {
        if (string1 == null || string2 == null) {
            return 0;
        }
        int string1Length = string1.length();
        int string2Length = string2.length();
        if (string1Length == 0 || string2Length == 0) {
            return 0;
        }
        //convert string1 to a character array
        char[] string1charArray = string1.toCharArray();
        char[] string2charArray = string2.toCharArray();

        int minLength = (string1Length < string2Length) ? string1Length : string2Length;

        // Returns the length of the common prefix. "0.1.2" against "0.1.3" gives 4. Without case
        // sensitivity, only lowercase forms are compared.
        for (int i = 0; i < minLength; i++) {
            if (caseSensitive && string1charArray[i] != string2charArray[i]) {
                return i;
            }

            if (Character.toLowerCase(string1charArray[i]) != Character.toLowerCase(string2charArray[i])) {
                return i;
            }
        }
        return minLength;
    }

    /**
     * collapse operation for string input paths
     *
     *@param  to    a valid path to the specific 'to-be-collapsed-into' node
     *@param  from  a valid path to the specific 'to-be-collapsed' node
     */
    public void collapse(String to, String from) {
        Node toNode = findNode(to);

        Node fromNode = findNode(from);

        collapse(toNode, fromNode);
    }

    /**
     * collapse operation for DocumentTree nodes, moves all
     * the children from fromNode to toNode. The input object has to
     * be an ElementEx!
     *
     *@param  to    a reference to a valid 'to-be-collapsed-into' node
     *@param  from  a reference to a valid 'to-be-collapsed' node
     */
    public void collapse(Node to, Node from) {
        if (to == null || from == null) {
            System.err.println("collapse: non-existent nodes");
            return;
        }
        if (!((from instanceof ElementEx) && (to instanceof ElementEx))) {
            System.err.println("CLP: illegal node types");
            return;
        }
        // Moves every child of 'from' to the end of 'to'. 'from' stays in the tree, empty. If
        // 'from' has no children, the range becomes -1..0 and blockMove reports index out of range
        // without changing anything.
        blockMove(from, to, 0, ((NodeList) from).getLength() - 1);
    }

    /**
     * returns an Element Node that represents the desired entity.(a XmlElementEx)
     *
     *@param  value  tag name of the element
     *@return        The ElementNode value
     */
    public Node createElementNode(String value) {
        return _document.createElement(value);
    }

    /**
     * returns a copy of the ElementEx Node.
     *
     *@param  elementNode  value of the ElementEx node
     *@return              The ElementNode value
     */
    public Node createElementNode(Node elementNode) {
        if (!(elementNode instanceof ElementEx)) {
            System.err.println("createElementNode: illegal node type");
            return null;
        }

        // Only the tag name is copied. The new element has no attributes or children.
        ElementEx nodeRef = (ElementEx) elementNode;

        String tagName = nodeRef.getTagName();

        return _document.createElement(tagName);
    }

    /**
     * Returns a leaf node for the specified datastring,
     * which is of the specified type.
     *
     *@param  sType       type of the leaf node
     *@param  sTag        if the leafnode was a PI or ENTITYREF
     *@param  sDataString string to be associated with the leaf node
     *@return             The LeafNode value
     */
    public Node createLeafNode(String sType, String sTag, String sDataString) {
        // The type is taken from "[type]" using the DOM node type codes. For example "[3]" is
        // text, "[7]" a processing instruction. Only text, CDATA, comment, entity reference and
        // processing instruction types produce a node.
        String nodeType = extractSubstring(sType, '[', ']');
        if (nodeType == null || nodeType.equals("")) {
            return null;
        }
        int type = Integer.parseInt(nodeType);
        switch (type) {
            case Node.ELEMENT_NODE: // not a leafNode
            case Node.DOCUMENT_FRAGMENT_NODE: // not a leafNode
            case Node.DOCUMENT_NODE: // not a leafNode
                return null;
            case Node.TEXT_NODE:
                if (sDataString == null) {
                    return null;
                }
                return _document.createTextNode(sDataString);
            case Node.CDATA_SECTION_NODE:
                if (sDataString == null) {
                    return null;
                }
                return _document.createCDATASection(sDataString);
            case Node.COMMENT_NODE:
                if (sDataString == null) {
                    return null;
                }
                return _document.createComment(sDataString);
            case Node.ENTITY_REFERENCE_NODE:
                // entity is type String
                if (sTag == null) {
                    return null;
                }
                return _document.createEntityReference(sTag);
            case Node.PROCESSING_INSTRUCTION_NODE:
                if (sTag == null || sDataString == null) {
                    return null;
                }
                return _document.createProcessingInstruction(sTag, sDataString);
            default: // BAD NODETYPE SPECIFIED
                return null;
        }
    }

    /**
     * Returns a copy of the leaf node, and returns null otherwise.
     *
     *@param  node         an XML primary data node(DOM Node)
     *@return              a copy of the leaf node, or null
     */
    public Node createLeafNode(Node node) {
        // get the data string
        String dataString = null;
        String entity = null;

        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: // not a leafNode
            case Node.DOCUMENT_FRAGMENT_NODE: // not a leafNode
            case Node.DOCUMENT_NODE: // not a leafNode
                return null;
            case Node.TEXT_NODE:
                dataString = ((CharacterData) node).getData();
                if (dataString == null) {
                    return null;
                }
                return _document.createTextNode(dataString);
            case Node.CDATA_SECTION_NODE:
                dataString = ((CharacterData) node).getData();
                if (dataString == null) {
                    return null;
                }
                return _document.createCDATASection(dataString);
            case Node.COMMENT_NODE:
                dataString = ((CharacterData) node).getData();
                if (dataString == null) {
                    return null;
                }
                return _document.createComment(dataString);
            case Node.ENTITY_REFERENCE_NODE:
                // entity is type String
                entity = node.getNodeName();
                if (entity == null) {
                    return null;
                }
                return _document.createEntityReference(entity);
            case Node.PROCESSING_INSTRUCTION_NODE:
                String target = ((ProcessingInstruction) node).getTarget();
                dataString = ((ProcessingInstruction) node).getData();
                if (target == null || dataString == null) {
                    return null;
                }
                return _document.createProcessingInstruction(target, dataString);
            default: // BAD NODETYPE SPECIFIED
                return null;
        }
    }

    /**
     * Deletes the specified node from the DocumentTree in the
     * specified mode.
     *
     *@param  nodeHandle  node moniker
     *@param  mode        boolean indicating whether the entire branch (with no children
     *      left) should be deleted or not
     */
    public void delete(String nodeHandle, boolean mode) {
        if (nodeHandle == null) {
            System.err.println("DEL: null node path string");
            return;
        }
        Node node = findNode(nodeHandle);
        if (node == null) {
            System.err.println("DEL: invalid node path");
            return;
        }
        delete(node, mode);
    }

    /**
     * Deletes the specified node from the DocumentTree in the
     * specified mode.
     *
     *@param  node  node moniker
     *@param  mode  boolean indicating whether the entire branch (with no children
     *      left) should be deleted or not
     */
    public void delete(Node node, boolean mode) {
        Node parent = node.getParentNode();
        if (parent == null) {
            System.err.println("DEL: no parent, tree node cannot be deleted");
            return;
        }
        if ((parent instanceof ElementEx) && (node != rootNode)) {
            // figure out what to do about the rest of the branch
            while (((NodeList) parent).getLength() == 1 && mode) {
                node = parent;
                parent = node.getParentNode();
                // Reaching the document or a non-element parent means the whole root element is
                // being removed, so rootNode is cleared.
                if (!(parent instanceof ElementNode)) {
                    rootNode = null;
                    break;
                }
                if (parent == null) {
                    System.err.println("DEL: branch being pruned is not rooted");
                    return;
                }
                if (node == rootNode) {
                    rootNode = null;
                    break;
                }
            }
            // delete
            parent.removeChild(node);
        } else {
            // Reached for the root element or a node under a non-ElementEx parent. rootNode is
            // cleared either way, so later findNode calls return null.
            parent.removeChild(node);
            rootNode = null;
        }
    }

    /**
     * extracts a substring enclosed by two character delimiters
     *
     *@param  sArgument    String to be searched for
     *@param  beginChar    beginning delimiter
     *@param  endChar      ending delimiter
     *@return              Substring if the requested substring(s) existed, or NULL
     */
    static String extractSubstring(String sArgument, char beginChar, char endChar) {
        int iSize = sArgument.length();
        int iRight = sArgument.indexOf(beginChar);

        // Uses the first occurrence of each delimiter. "[3]<0>" gives "3" and "[]" gives "".
        // Returns null when the opening delimiter is the last character or the closing one comes
        // before it.
        if (iRight == -1 || iRight > iSize - 2) {
            return null;
        }
        int iLeft = sArgument.indexOf(endChar);
        if (iLeft == -1 || iLeft < iRight) {
            return null;
        }

        return sArgument.substring(iRight + 1, iLeft);
    }

    /**
     * Return a Node from a vector of nodes representing the closest string path match semantically
     * to the input node, otherwise return null.
     *
     *@param  node     the 1st node
     *@param  vector   Vector of Nodes such that the closest match  is required
     *@return          closest matched node
     */
    static Node findClosestMatch(Node node, Vector vector) {
        int charactersMatched = 0;
        int maxCharactersMatched = 0;

        String inputNodePosPath = getPositionPath(node);

        Node nodeToReturn = null;
        int inputPosStringLength = inputNodePosPath.length();
        int vectorSize = vector.size();
        for (int i = 0; i < vectorSize; i++) {
            Node vectorNode = (Node) vector.elementAt(i);
            String vectorNodePosPath = getPositionPath(vectorNode);

            charactersMatched = charactersMatched(inputNodePosPath, vectorNodePosPath, true);
            // Keeps the candidate with the longest common prefix. On ties the earlier one wins.
            // Returns null if no candidate shares even the first character.
            if (charactersMatched > maxCharactersMatched) { // this requires only upto the closest match
                maxCharactersMatched = charactersMatched;
                nodeToReturn = vectorNode;
            }
            // A candidate counts as exact once the whole input path is its prefix. Input "0.1"
            // therefore stops at "0.10", because the comparison is per character, not per step.
            if (charactersMatched == inputPosStringLength) { // this requires an exact match
                nodeToReturn = vectorNode;
                break;
            }
        }

        return nodeToReturn;
    }

    /**
     * retrieve a reference to the node corresponding to the input node path, if any, otherwise, return null.
     * The path steps are separated by '.', each of the form name<index>;
     * for leaf nodes the name holds the node type as [type].
     *
     *@param  nodePath  node moniker
     *@return           reference to the specified node, if any [returns null otherwise]
     */
    public Node findNode(String nodePath) {
        if (nodePath == null) {
            System.err.println("findNode: null node path string");
            return null;
        }

        Node node = null;

        char[] nodePathCharArray = nodePath.toCharArray();
        int beginIndex = 0;
        int size = nodePathCharArray.length;
        int endIndex = -1;

        while (beginIndex < size) {
            // look for the next follower
            endIndex = charIndex(nodePathCharArray, beginIndex, size, '.');
            if (endIndex == -1) {
                endIndex = size;
            }
            // look for an opening tag
            int openCurl = charIndex(nodePathCharArray, beginIndex, endIndex, '<');
            if (openCurl == -1) {
                beginIndex = endIndex + 1;
                continue;
            }
            // extract the nodename
            String name = String.copyValueOf(nodePathCharArray, beginIndex, openCurl - beginIndex);
            // look for the closing tag
            int closeCurl = charIndex(nodePathCharArray, openCurl + 1, endIndex, '>');
            if (closeCurl == -1) {
                beginIndex = endIndex + 1;
                continue;
            }
            // extract the index
            int index = Integer.parseInt(String.copyValueOf(nodePathCharArray, openCurl + 1, closeCurl - (openCurl + 1)));
            // traverse down the hierarchy
            if (node == null) {
                node = rootNode;
            } else {
                node = ((NodeList) node).item(index);
            }
            if (node == null) {
                return null;
            }
            // verify the nodestring
            int safeToAccess = -1;
            if (!isLeafInstance(node)) {
                safeToAccess = (node.getNodeName().equals(name)) ? 0 : 1;
            } else {
                // Leaf steps must carry the DOM node type as [type]. Without brackets,
                // extractSubstring returns null and Integer.parseInt throws NumberFormatException.
                // A non-numeric index in <> throws the same way.
                int type = Integer.parseInt(extractSubstring(name, '[', ']'));
                safeToAccess = (node.getNodeType() == type) ? 0 : 1;
            }
            // quick exit
            if (node == null || safeToAccess != 0) {
                System.err.println("Invalid nodepath: " + nodePath);
                return null;
            }

            beginIndex = endIndex + 1;
        }
        return node;
    }

    /**
     * retrieve the path corresponding to the input nodePath's child, if any, otherwise, return null.
     * A valid form for the nodePath is:
     * PARENT<index> . CHILD<index>
     *
     *@param  nodePath  node moniker
     *@return           moniker if exists, NULL otherwise
     */
    String getChildNodePath(String nodePath) {
        if (nodePath == null) {
            System.err.println("getChildNodePath: null nodePath string");
            return null;
        }
        char[] nodePathCharArray = nodePath.toCharArray();
        int size = nodePathCharArray.length;

        int i = size - 1;
        // skip trailing dots
        while (nodePathCharArray[i] == '.') {
            i--;
        }
        while (i > -1) {
            if (nodePathCharArray[i] == '.') {
                return String.copyValueOf(nodePathCharArray, i + 1, size - (i + 1));
            }
            i--;
        }
        return null;
    }

    /**
     * Return the name or target and the data kept in the
     * specified leaf node, or null otherwise.
     *
     *@param  node         an XML primary data node(DOM Node)
     *@return              array of the name or target and the data string kept in the node
     */
    public static String[] getCompleteData(Node node) {
        if (!isLeafInstance(node)) {
            return null;
        }
        // Index 0 holds the name or target, index 1 the data. Text-like nodes leave index 0 null.
        // Other leaf types leave both null.
        String[] data = new String[2];
        data[0] = null;
        data[1] = null;
        // snag the data
        switch (node.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
                data[1] = ((CharacterData) node).getData();
                break;
            case Node.ENTITY_REFERENCE_NODE:
                data[0] = ((EntityReference) node).getNodeName();
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                data[0] = ((ProcessingInstruction) node).getTarget();
                data[1] = ((ProcessingInstruction) node).getData();
                break;
        }
        return data;
    }

    /**
     * Return the data string kept in the specified leaf node, or null otherwise.
     *
     *@param  node         an XML primary data node(DOM Node)
     *@return              the data string kept in the node
     */
    public static String getDataString(Node node) {
        String data = null;

        switch (node.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
                data = ((CharacterData) node).getData();
                break;
            case Node.ENTITY_REFERENCE_NODE:
                // Entity references give their name and processing instructions only their data,
                // not their target.
                data = ((EntityReference) node).getNodeName();
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                data = ((ProcessingInstruction) node).getData();
                break;
            case Node.ELEMENT_NODE:
                data = ((ElementEx) node).getTagName();
                break;
            case Node.ATTRIBUTE_NODE:
            case Node.NOTATION_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.DOCUMENT_NODE:
                break;
        }
        return data;
    }

    /**
     * retrieve the specified leafnode's unique id based on the data string for the node and its type
     *
     *@param  leafNode  a valid leaf node
     *@return           the unique id if computed, null otherwise
     */
    String getIdForNode(Node leafNode) {
        // Returns null for a node that has not been given an id yet.
        return (String) node2valueId.get(leafNode);
    }

    /**
     * retrieve the index of the child node in the specified parent object
     *
     *@param  parent  the parent node
     *@param  child   the child to look for
     *@return         index of the node, or -1 otherwise
     */
    public static int getIndex(Node parent, Node child) {
        int size = ((NodeList) parent).getLength();
        for (int i = 0; i < size; i++) {
            // Returns -1 when child is not a direct child of parent.
            if (((NodeList) parent).item(i).equals(child)) {
                return i;
            }
        }
        return -1;
    }

    Hashtable getLeafNodeInfo() {
        return leafNodeInfo;
    }

    /**
     * getLevel returns the level of the specified node in the DocumentTree
     *
     *@param  inputNode  the node whose level is computed
     *@return            the level on the tree
     */
    public static int getLevel(Node inputNode) {
        int level = 0;
        Node readNode = inputNode;
        // Counts element ancestors. The root element is level 0 and its children are level 1, the
        // same as the levels in buildLeafInfo.
        while ((readNode = readNode.getParentNode()) instanceof ElementNode) {
            level++;
        }
        return level;
    }

    Vector getLevelContainer() {
        return levelContainer;
    }

    private Object getNodeForId(String nodeId) {
        return valueId2node.get(nodeId);
    }

    /**
     * retrieve the node object based on its unique id, the input node is for semantic equality
     *
     *@param  leafNode  specifies the semantics of DocumentTree fragment to retrieve the node from
     *@param  nodeId    the unique id of the node
     *@return           the node stored for the id, or the closest match if several are stored
     */
    Node getNodeForId(String nodeId, Node leafNode) {
        // A value in valueId2node is either one Node or, once a second node shares the id, a
        // Vector of nodes.
        Object nodeValue = getNodeForId(nodeId);
        if (nodeValue == null) {
            return null;
        }
        if (nodeValue instanceof Node) {
            return (Node) nodeValue;
        }

        if (nodeValue instanceof Vector) {
            return findClosestMatch(leafNode, (Vector) nodeValue);
        }
        System.err.println("setNodeForId: illegal entry in Hashtable");
        return null;
    }

    /**
     * computes the path to a given leaf or parent node in the DOM tree.
     *
     *@param  node   a leaf or element node
     *@return        retrieved pathname for the object
     */
    public static String getNodePath(Node node) {
        String nodePath = null;
        Node currentNode = node, parentNode = node.getParentNode();

        if (parentNode instanceof ElementNode) {
            if (currentNode instanceof ElementNode) {
                nodePath = currentNode.getNodeName() + "[" + getIndex(parentNode, currentNode) + "]";
            } else if (isLeafInstance(currentNode)) {
                nodePath = "Leaf{" + currentNode.getNodeType() + "}[" + getIndex(parentNode, currentNode) + "]";
            } else {
                return null;
            }
            Node grandParentNode = null;
            currentNode = parentNode;
            while ((grandParentNode = currentNode.getParentNode()) instanceof ElementNode) {
                if (currentNode instanceof ElementNode) {
                    nodePath = currentNode.getNodeName() + "[" + getIndex(grandParentNode, currentNode) + "]" + "." + nodePath;
                    currentNode = grandParentNode;
                } else {
                    return null;
                }

                // otherwise continue backing up till the root
            }
            if (currentNode instanceof ElementNode) {
                // The root is always written with index [0]. Text at child 0 of child 2 of root
                // "doc" gives "doc[0].item[2].Leaf{3}[0]".
                nodePath = currentNode.getNodeName() + "[0]" + "." + nodePath;
            } else {
                return null;
            }
        } else {
            if (currentNode instanceof ElementNode) {
                nodePath = currentNode.getNodeName() + "[0]";
            } else if (isLeafInstance(currentNode)) {
                nodePath = "Leaf{" + currentNode.getNodeType() + "}[0]";
            } else {
                return null;
            }
        }
        return nodePath;
    }

    /**
     * retrieve the path corresponding to the input nodePath's parent, if any, otherwise, return null.
     * A valid form for the nodePath is:
     * PARENT<index> . CHILD<index>
     *
     *@param  nodePath  node moniker
     *@return           moniker if exists, NULL otherwise
     */
    String getParentNodePath(String nodePath) {
        if (nodePath == null) {
            System.err.println("getParentNodePath: null nodePath string");
            return null;
        }
        char[] nodePathCharArray = nodePath.toCharArray();
        int size = nodePathCharArray.length;

        int i = size - 1;
        // skip trailing dots
        while (nodePathCharArray[i] == '.') {
            i--;
        }
        while (i > -1) {
            if (nodePathCharArray[i] == '.') {
                return String.copyValueOf(nodePathCharArray, 0, i);
            }
            i--;
        }
        return null;
    }

    /**
     * computes the position path to a given leaf or parent node in the DOM tree.
     *
     *@param  node   a leaf or element node
     *@return        retrieved pathname for the object
     */
    static String getPositionPath(Node node) {
        String positionPath = null;
        Node currentNode = node, parentNode = node.getParentNode();

        if (parentNode instanceof ElementNode) {
            if (currentNode instanceof ElementNode || isLeafInstance(currentNode)) {
                positionPath = String.valueOf(getIndex(parentNode, currentNode));
            } else {
                return null;
            }
            Node grandParentNode = null;
            currentNode = parentNode;
            while ((grandParentNode = currentNode.getParentNode()) instanceof ElementNode) {
                if (currentNode instanceof ElementNode) {
                    positionPath = getIndex(grandParentNode, currentNode) + "." + positionPath;
                    currentNode = grandParentNode;
                } else {
                    return null;
                }

                // otherwise continue backing up till the root
            }
            if (currentNode instanceof ElementNode) {
                // The root element always contributes "0". The third child of the root's second
                // child gives "0.1.2".
                positionPath = "0" + "." + positionPath;
            } else {
                return null;
            }
        } else {
            if (currentNode instanceof ElementNode || isLeafInstance(currentNode)) {
                positionPath = "0";
            } else {
                return null;
            }
        }
        return positionPath;
    }

    /**
     * Return reference to the root node of this DOM node
     *@return   the rootNode
     */
    public Node getRootNode() {
        return rootNode;
    }

    /**
     * insert node operations for DocumentTree
     *
     *@param  nodeHandle  a moniker specifying node to insert into
     *@param  type        tag (PI target or entity name) of the leaf node to-be-inserted
     *@param  value       data of the leaf node to-be-inserted
     */
    public void insert(String nodeHandle, String type, String value) {
        if (nodeHandle == null) {
            System.err.println("INS: null node path string");
            return;
        }
        Node insertNode = null;
        Node nodeToInsert = null;
        String name;
        String parentNodeString = getParentNodePath(nodeHandle);
        if ((insertNode = findNode(parentNodeString)) == null || !(insertNode instanceof ElementNode)) {
            System.err.println("INS: INS(" + nodeHandle + ") failed"); // parent DNE
            return;
        }

        nodeHandle = getChildNodePath(nodeHandle);
        if (nodeHandle == null) {
            System.err.println("INS: child nodepath is null");
        }
        char[] nodePathCharArray = nodeHandle.toCharArray();
        int beginIndex = 0;
        int size = nodePathCharArray.length;

        // look for an opening tag
        int openCurl = charIndex(nodePathCharArray, beginIndex, size, '<');
        if (openCurl == -1) {
            System.err.println("INS: illegal nodepath");
            return;
        }
        // extract the nodename
        name = String.copyValueOf(nodePathCharArray, beginIndex, openCurl - beginIndex);
        // look for the closing tag
        int closeCurl = charIndex(nodePathCharArray, openCurl + 1, size, '>');
        if (closeCurl == -1) {
            System.err.println("INS: illegal nodepath");
            return;
        }

        // extract the index
        int index = Integer.parseInt(String.copyValueOf(nodePathCharArray, openCurl + 1, closeCurl - (openCurl + 1)));

        // check to see if node is element or type node
        if (type == null && value == null) { // element node
            nodeToInsert = createElementNode(name);
        } else { // leafnode
            nodeToInsert = createLeafNode(name, type, value);
            if (nodeToInsert == null) {
                System.err.println("INS: leaf node creation failed");
                return;
            }
        }
        // lastly find the node specified by index and insert nodeToInsert
        Node positionNode = ((NodeList) insertNode).item(index);
        if (positionNode == null) { // append
            insertNode.appendChild(nodeToInsert);
        } else { // insert
            insertNode.insertBefore(nodeToInsert, positionNode);
        }
    }

    /**
     * inserts the rootNode node to this DocumentTree
     * Once the root node is set, it cannot be replaced until
     * an ability is provided to perform a move operation to collapse
     * subfragments
     *
     *@param  node  root node to replace any existing root node
     */
    public void insertRootNode(Node node) {
        // The old root must still be the document element. Otherwise the rootNode field no longer
        // reflects the document, and nothing changes.
        Node oldRootNode = rootNode;
        if (oldRootNode != null && oldRootNode != _document.getDocumentElement()) {
            System.err.println("insertRootNode: corrupted rootNode reference");
            return;
        }
        // setRootNode detaches the old root from the document first. Only then can the old root be
        // appended, as the last child of the new root. With no old root, the new one stands alone.
        setRootNode(node);
        if (oldRootNode != null) {
            node.appendChild(oldRootNode);
        }
    }

    /**
     * returns as to whether the input DOM node is a leaf at all
     *
     *@param  inputNode  the node to check
     *@return            true if the DOM node is a primary datatype or has no children, false otherwise
     */
    public static boolean isLeaf(Node inputNode) {
        if (isLeafInstance(inputNode)) {
            return true;
        }
        // parent node...should contain no children
        return ((NodeList) inputNode).getLength() == 0;
    }

    /**
     * returns as to whether the input DOM node is a leaf instance, specifically
     *
     *@param  inputNode  the node to check
     *@return            true if the DOM node is a primary datatype, false otherwise
     */
    public static boolean isLeafInstance(Node inputNode) {
        switch (inputNode.getNodeType()) {
            case Node.ENTITY_REFERENCE_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                return true;
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
            // Attribute, entity and document type nodes also count as leaves here, although
            // buildLeafInfo gives them no id.
            case Node.ATTRIBUTE_NODE:
            case Node.ENTITY_NODE:
            case Node.DOCUMENT_TYPE_NODE:
                return true;
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.DOCUMENT_NODE:
            default:
                return false;
        }
    }

    ///////////////////////////////////////////////////////////
    // misc functions
    ///////////////////////////////////////////////////////////
    /**
     * move node operations for DocumentTree
     *
     *@param  fromHandle  a moniker specifying node to move
     *@param  toHandle    a moniker specifying node in parent node to move to
     */
    public void move(String fromHandle, String toHandle) {
        Node fromNode = findNode(fromHandle);

        Node toNodeParent = findNode(getParentNodePath(toHandle));
        if (fromNode == null || toNodeParent == null) {
            System.err.println("move: MOV (" + fromHandle + ", " + toHandle + ")" + " failed"); // either 'toHandle's parent node not found,'from' DNE
            return;
        }

        toHandle = getChildNodePath(toHandle);
        if (toHandle == null) {
            System.err.println("move: child nodepath is null");
        }
        char[] nodePathCharArray = toHandle.toCharArray();
        int beginIndex = 0;
        int size = nodePathCharArray.length;

        // look for an opening tag
        int openCurl = charIndex(nodePathCharArray, beginIndex, size, '<');
        if (openCurl == -1) {
            System.err.println("MOV: illegal nodepath");
            return;
        }
        // extract the nodename
        String name = String.copyValueOf(nodePathCharArray, beginIndex, openCurl - beginIndex);
        // Only element sources must match the step name. Leaf sources are not checked against it.
        if (fromNode instanceof ElementNode) {
            if (!name.equals(((ElementNode) fromNode).getTagName())) {
                System.err.println("MOV: source and destination node tags differ");
                return;
            }
        }
        // look for the closing tag
        int closeCurl = charIndex(nodePathCharArray, openCurl + 1, size, '>');
        if (closeCurl == -1) {
            System.err.println("MOV: illegal nodepath");
            return;
        }

        // extract the index
        int index = Integer.parseInt(String.copyValueOf(nodePathCharArray, openCurl + 1, closeCurl - (openCurl + 1)));
        // lastly move fromNode to toNodeParent at specified index
        move(fromNode, toNodeParent, index);
    }

    /**
     * move node operations for DocumentTree
     *
     *@param  fromNode  a moniker specifying node to move
     *@param  destinationParent    a moniker specifying node in parent node to move to
     *@param  destinationIndex     position to which the input fromNode is to be moved
     */
    public void move(Node fromNode, Node destinationParent, int destinationIndex) {
        if (fromNode == null || destinationParent == null) {
            System.err.println("MOV: null value for node");
            return;
        }
        if (!(destinationParent instanceof ElementNode)) {
            System.err.println("MOV: illegal destination node type");
            return;
        }
        // delete 'from'
        delete(fromNode, false);
        // lastly find the node specified by index and insert nodeToInsert(section to be moved)
        Node positionNode = ((NodeList) destinationParent).item(destinationIndex);
        // NodeList.item returns null for an index past the end, so any index at or beyond the
        // child count appends.
        if (positionNode == null) { // append
            destinationParent.appendChild(fromNode);
        } else { // insert
            destinationParent.insertBefore(fromNode, positionNode);
        }
    }

    void printIds() {
        // Hashtable enumeration order is unspecified, so ids print in no fixed order.
        Enumeration nodes = node2valueId.keys();
        while (nodes.hasMoreElements()) {
            Node node = (Node) nodes.nextElement();
            String id = (String) node2valueId.get(node);
            if (node instanceof ElementNode) {
                System.err.println("id : " + id + "node: " + ((ElementNode) node).getTagName());
            } else { // leaf node
                System.err.println("id : " + id + "node: " + getDataString(node));
            }
        }
    }

    ///////////////////////////////////////////////////////////
    // XML IO operations
    ///////////////////////////////////////////////////////////

    /**
     * reads in the XML file, sets the root node and normalizes it
     */
    private void read() {
        if (filename != null) {
            try {
                // Parsing by file name keeps crimson's encoding detection and resolves a relative
                // DTD reference against the file.
                Parser parser = new Parser();
                XmlDocumentBuilder builder = new XmlDocumentBuilder();
                parser.setDocumentHandler(builder);
                parser.parse(filename);
                _document = builder.getDocument();
                // Normalizing merges adjacent text nodes, so each run of text becomes one leaf
                // with one id. If loading fails, the error is printed and the constructor throws.
                rootNode = _document.getDocumentElement();
                ((ElementNode) rootNode).normalize();
            } catch (Throwable thr) {
                System.err.println("Can't load XML file " + filename + " - " + thr);
                thr.printStackTrace();
                throw new IllegalArgumentException("Can't load XML file " + filename);
            }
        }
    }

    /**
     * removes the specified node from the entry stored for its unique id
     * in the hashtable valueId2node
     * 
     * @param nodeId the unique id of the node
     * @param nodeToRemove node that needs to be removed from valueId2node
     */
    void removeNodeForId(String nodeId, Node nodeToRemove) {
        Object nodeValue = getNodeForId(nodeId);
        if (nodeValue == null || nodeToRemove == null) {
            return;
        }
        if (nodeValue instanceof Node) {
            // remove if necessary from valueId2node hashtable
            if (nodeValue == nodeToRemove) {
                valueId2node.remove(nodeId);
            }
            return;
        }
        // A Vector entry is never turned back into a single Node. It may be left with one element
        // or none, and getNodeForId then returns null for an empty one.
        if (nodeValue instanceof Vector) {
            ((Vector) nodeValue).removeElement(nodeToRemove);
            return;
        }
        System.err.println("removeNodeForId: illegal entry in Hashtable");
    }

    /**
     * sets the data string for the specified leaf node;
     * entity references are left unchanged.
     *
     *@param  node         an XML primary data node(DOM Node)
     *@param  dataString   the string of data to store in node
     */
    public static void setDataString(Node node, String dataString) {
        if (!isLeafInstance(node)) {
            return;
        }
        // set those values
        switch (node.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
                ((CharacterData) node).setData(dataString);
                break;
            // An entity reference has no settable data, so it stays unchanged.
            case Node.ENTITY_REFERENCE_NODE:
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                ((ProcessingInstruction) node).setData(dataString);
                break;
            case Node.ATTRIBUTE_NODE:
            case Node.NOTATION_NODE:
                break;

        }
    }

    /**
     * associate a unique id to the specified leaf node
     *
     *@param  leafNode  a valid leaf node
     *@param  id        the unique id if computed, null otherwise
     */
    void setIdForNode(Node leafNode, String id) {
        node2valueId.put(leafNode, id);
    }

    void setLeafNodeInfo(Hashtable nodeInfo) {
        leafNodeInfo = nodeInfo;
    }

    void setNodeForId(String nodeId, Node leafNode) {
        Object nodeValue = getNodeForId(nodeId);
        if (nodeValue == null) {
            valueId2node.put(nodeId, leafNode);
            return;
        }
        Vector vectorValue = null;
        // A second node for the same id turns the single entry into a Vector holding both. Later
        // nodes are appended, and the same node added twice appears twice.
        if (nodeValue instanceof Node) {
            vectorValue = new Vector();
            vectorValue.addElement(nodeValue);
            vectorValue.addElement(leafNode);
            valueId2node.put(nodeId, vectorValue);
            return;
        }
        if (nodeValue instanceof Vector) {
            ((Vector) nodeValue).addElement(leafNode);
            return;
        }
        System.err.println("setNodeForId: illegal entry in hashtable");

    }

    /**
     * a safe write operation for setting a DocumentTree's root node
     *
     *@param  node  non-null Rootnode of the valid DocumentTree
     */
    public void setRootNode(Node node) {
        if (node == null) {
            System.err.println("setRootNode: cannot set root node to null");
            return;
        }
        if (_document == null) {
            System.err.println("setRootNode: document tree does not exist");
            return;
        }

        // root node safety check
        if (rootNode != _document.getDocumentElement()) {
            System.err.println("setRootNode: illegal root node in DOM tree");
            return;
        }

        // set the root node
        if (rootNode == null) {
            // With no document element, the new root goes before the first child of the document.
            // On an empty document, a null reference node means append.
            _document.insertBefore(node, _document.item(0));
        } else {
            Node docRootParent = rootNode.getParentNode();
            if (docRootParent == null || docRootParent != _document) {
                System.err.println("setRootNode: DOM tree hierarchy corrupted");
                return;
            }
            docRootParent.replaceChild(node, rootNode);
        }
        // final set
        rootNode = node;
    }

    /**
     * split operation for DocumentTree (must be an ElementEx),
     * copies node to-be-split and moves all the children from the
     * specified index to the end over to the copy
     *
     *@param  nodePath  a valid path to the specific node to split
     *@param  level     index of the first child to move to the copy
     */
    public void split(String nodePath, int level) {
        Node node = findNode(nodePath);
        split(node, level);
    }

    /**
     * split operation for DocumentTree (must be an ElementEx),
     * copies node to-be-split and moves all the children from the
     * specified index to the end over to the copy
     *
     *@param  node   a reference to a valid node to split
     *@param  level  index of the first child to move to the copy
     */
    public void split(Node node, int level) {
        if (node == null) {
            System.err.println("SPT: non-existent node");
            return;
        }
        if (!(node instanceof ElementEx)) {
            System.err.println("SPT: illegal node type");
            return;
        }
        Node nodeParent = node.getParentNode();
        if (nodeParent == null) {
            System.err.println("SPT: node to-be-split does not have a parent");
            return;
        }
        if (!(nodeParent instanceof ElementNode) || node == rootNode) {
            System.err.println("SPT: root node cannot be split");
            return;
        }
        // level must be below the child count. With level 0, every child moves and the original
        // node is left empty.
        if (level >= ((NodeList) node).getLength()) {
            System.err.println("SPT: index out of range");
            return;
        }
        // The copy has the tag name only. Attributes and children are not copied.
        Node copy = createElementNode(node);


        // place the copy (to-be) parent at the appropriate location
        Node nextSibling = node.getNextSibling();
        if (nextSibling == null) {
            nodeParent.appendChild(copy);
        } else {
            nodeParent.insertBefore(copy, nextSibling);
        }
        // now move the children over
        blockMove(node, copy, level, ((NodeList) node).getLength() - 1);
    }

    ///////////////////////////////////////////////////////////
    // Misc
    ///////////////////////////////////////////////////////////
    /**
     * swap operation for a two nodes specified by valid string handles.
     *
     *@param  string1  string handle to the 1st node to swap
     *@param  string2  string handle to the 2nd node to swap
     */
    public void swap(String string1, String string2) {
        Node node1, node2, node1Parent, node2Parent;
        node1 = findNode(string1);
        node2 = findNode(string2);
        if (node1 == null || node2 == null) {
            System.err.println("SWP: non-existent nodes");
            return;
        }

        // they should be siblings
        node1Parent = node1.getParentNode();
        node2Parent = node2.getParentNode();
        if (node1Parent == null || node2Parent == null) {
            System.err.println("SWP: cannot swap nodes without a parent");
            return;
        }
        if (!((node1Parent instanceof ElementNode) && (node2Parent instanceof ElementNode))) {
            System.err.println("SWP: illegal parent node");
            return;
        }

        if (node1Parent == node2Parent) {
            swap(node1Parent, node1, node2);
        } else {
            System.err.println("SWP: nodes do not share a common parent");
        }
    }

    /**
     * swap operation for a two nodes specified by valid indeces (level indeces)
     *
     *@param  parent  the common parent of the two nodes
     *@param  index1  index of the 1st node to swap
     *@param  index2  index of the 2nd node to swap
     */
    public void swap(Node parent, int index1, int index2) {
        // swap from and to if from is later than to
        if (index1 > index2) {
            index1 = index1 ^ index2;
            index2 = index2 ^ index1;
            index1 = index1 ^ index2;
        }
        Node node1 = ((NodeList) parent).item(index1);
        Node node2 = ((NodeList) parent).item(index2);

        Node moveAnchor = null;

        if (node1 == null || node2 == null) {
            System.err.println("swap: non-existent children");
            return;
        }
        // For non-adjacent nodes, node1 is first moved in front of node2, and node2 then goes
        // where node1 was, in front of its old next sibling. Swapping 1 and 3 in A B C D E gives A
        // C B D E and then A D C B E. For adjacent nodes, node2 is simply placed before node1.
        if ((index2 - index1) > 1) { // more than one element difference
            // The anchor is taken before anything is removed. It stays in place, so it marks
            // node1's original position.
            moveAnchor = ((NodeList) parent).item(index1 + 1);
            parent.removeChild(node1);
            parent.insertBefore(node1, node2);
        } else { // index2 - index1 equals 1
            moveAnchor = node1;
        }
        parent.removeChild(node2);
        parent.insertBefore(node2, moveAnchor);
    }

    /**
     * swap operation for two children of the same parent
     *
     *@param  parent  the common parent of the two nodes
     *@param  node1   the 1st node to swap
     *@param  node2   the 2nd node to swap
     */
    public void swap(Node parent, Node node1, Node node2) {
        swap(parent, getIndex(parent, node1), getIndex(parent, node2));
    }

    /**
     * update node operations for DocumentTree
     *
     *@param  nodeHandle  a moniker specifying node to update
     *@param  value       new value for the node
     */
    public void update(String nodeHandle, String value) {
        Node node = findNode(nodeHandle);

        if (node == null) {
            System.err.println("UPD: non-existent node");
        } else if (!isLeafInstance(node)) {
            System.err.println("UPD: only leaf nodes shall be updated");
        } else {
            setDataString(node, value);
        }
    }

    /**
     * Write the DocumentTree to the default System.out using writeXml
     */
    public void write() {
        StringWriter writer = new StringWriter();
        try {
            ((ElementNode) rootNode).writeXml(new XmlWriteContext(writer, 16));
        } catch (Exception ex) {
            System.err.println("Exception while writing: " + ex);
        }
        System.out.println(writer);
    }
}
