package com.ixnerio.androidpmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrefixTree implements Serializable{

	private static final long serialVersionUID = -2367394859309417830L;
	private final Node head;
	private int size;

	public PrefixTree() {
		head = new Node("", false);
	}

	public PrefixTree(Set<String> strs) {
		head = new Node("", false);
		for (String s : strs) {
			add(s);
		}
	}

	/* the part of packageName that is stored in the tree, or null */
	public String getMatchingPrefix(String packageName) {

		Node curr = head;
		String toBeMatched = packageName;
		// the longest stored prefix passed on the way down
		String longestMatch = null;

		// Ask if prefix is in tree.
		while (true) {

			// Remove the already checked characters and re-assign toBeMatched.
			toBeMatched = toBeMatched.substring(curr.getSegment().length());
			if (curr.isLeaf() && curr != head) {
				longestMatch = packageName.substring(0, packageName.length() - toBeMatched.length());
			}

			// Base case: empty string and leaf, then success.
			// Else the longest stored prefix passed, if any.
			if (toBeMatched.length() == 0) {
				if (curr.isLeaf()) {
					return packageName;
				}
				return longestMatch;
			}

			// Check if any potential branches bridge toBeMatched.
			boolean success = false;
			for (Node potentialPrefix : curr.getChildren()) {
				if (toBeMatched.startsWith(potentialPrefix.getSegment())) {
					curr = potentialPrefix;
					success = true;
					break;
				}
			}

			// If no bridge was found, it's either not a string in the tree or
			// it's a prefix of one that is.
			if (!success) {
				return longestMatch;
			}

			// At this point, there was a matching segment. So, loop again with
			// the toBeMatched.
		}
	}

	public void add(String str) {

		Node curr = head;
		String toBeMatched = str;

		while (true) {
			toBeMatched = toBeMatched.substring((curr.getSegment().length()));

			// Base case: empty string, then mark the current node as a leaf.
			if (toBeMatched.length() == 0) {
				if (!curr.isLeaf()) {
					size++;
				}
				curr.setLeaf(true);
				return;
			}

			// Check if any potential branches bridge toBeMatched.
			boolean success = false;
			for (Node potentialPrefix : curr.getChildren()) {
				if (toBeMatched.startsWith(potentialPrefix.getSegment())) {
					curr = potentialPrefix;
					success = true;
					break;
				}
			}

			// If no bridge was found...
			if (!success) {

				// All this stuff is just to add a substring.....
				// Search for longest common prefix.
				int longestMatch = 0;
				int longestMatchIdx = -1;

				for (int i = 0; i < curr.getChildren().size(); i++) {
					int len = lengthOfLongestCommonPrefix(curr.getChildren()
							.get(i).getSegment(), toBeMatched);
					if (len > longestMatch) {
						longestMatch = len;
						longestMatchIdx = i;
					}
				}

				// Case where no longest match.
				if (longestMatch == 0) {
					curr.getChildren().add(new Node(toBeMatched, true));
				}

				// Case where the introduced node is between the current
				// head and the one matched.
				else if (longestMatch == toBeMatched.length()) {
					Node child = curr.getChildren().get(longestMatchIdx);
					curr.getChildren().remove(longestMatchIdx);
					Node newNode = new Node(toBeMatched, true);
					newNode.getChildren().add(child);
					child.setSegment(child.getSegment().substring(
							longestMatch));
					curr.getChildren().add(newNode);
				}

				// Else, our introduced node is a sibling to existing node
				// with the longest common prefix, who becomes their parent.
				else {
					Node child = curr.getChildren().get(longestMatchIdx);
					curr.getChildren().remove(longestMatchIdx);
					Node newNode = new Node(toBeMatched.substring(0,
							longestMatch), false);
					newNode.getChildren().add(child);
					newNode.getChildren().add(
							new Node(toBeMatched.substring(longestMatch), true));
					child.setSegment(child.getSegment().substring(
							longestMatch));
					curr.getChildren().add(newNode);
				}
				size++;
				return;
			}
		}
	}

	/** exact tree removal */
	public boolean remove(String s) {
		return recursiveRemoveAndCoalesce(head, s);
	}

	private boolean recursiveRemoveAndCoalesce(Node curr, String toBeMatched) {
		if (toBeMatched.equals("")) {
			boolean removedAnything = curr.isLeaf();
			curr.setLeaf(false);
			if (removedAnything)
				size--; // keep track of size
			return removedAnything;
		} else {
			for (Node child : curr.getChildren()) {
				if (toBeMatched.startsWith(child.getSegment())) {
					boolean removedAnything = recursiveRemoveAndCoalesce(child,
							toBeMatched.substring(child.getSegment().length()));

					if (removedAnything && curr != head) { // dont coalesce
															// head
						if (child.getChildren().size() == 0 && !child.isLeaf()) {
							curr.getChildren().remove(child);
						}

						if (curr.getChildren().size() == 1 && !curr.isLeaf()) {
							Node passThrough = curr.getChildren().get(0);
							curr.setChildren(passThrough.getChildren());
							curr.setSegment(curr.getSegment()
									+ passThrough.getSegment());
							curr.setLeaf(passThrough.isLeaf());
						}
					}

					return removedAnything;
				}
			}

			return false;
		}

	}

	/* exactly the same as getMatchingPrefix != null */
	public boolean hasPrefixInTree(String string) {
		return getMatchingPrefix(string) != null;
	}

	public int getSize() {
		return size;
	}

	private int lengthOfLongestCommonPrefix(String str1, String str2) {
		int i;
		for (i = 0; i < str1.length(); i++) {
			if (i == str2.length() || str1.charAt(i) != str2.charAt(i)) {
				break;
			}
		}
		return i;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((head == null) ? 0 : head.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PrefixTree other = (PrefixTree) obj;
		if (head == null) {
			if (other.head != null)
				return false;
		} else if (!head.equals(other.head))
			return false;
		return true;
	}

	private class Node implements Serializable {
		private static final long serialVersionUID = 5423603872882773775L;
		private List<Node> children;
		private String segment;
		private boolean isLeaf;

		Node(String segment, boolean isLeaf) {
			children = new ArrayList<Node>();
			this.segment = segment;
			this.isLeaf = isLeaf;
		}

		void setChildren(List<Node> children) {
			this.children = children;
		}

		void setSegment(String segment) {
			this.segment = segment;
		}

		void setLeaf(boolean isLeaf) {
			this.isLeaf = isLeaf;
		}

		List<Node> getChildren() {
			return children;
		}

		String getSegment() {
			return segment;
		}

		boolean isLeaf() {
			return isLeaf;
		}

		// -----------------------------------------------------------------------

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((children == null) ? 0 : children.hashCode());
			result = prime * result + (isLeaf ? 1231 : 1237);
			result = prime * result + ((segment == null) ? 0 : segment.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Node other = (Node) obj;
			if (children == null) {
				if (other.children != null)
					return false;
			} else if (!children.equals(other.children))
				return false;
			if (isLeaf != other.isLeaf)
				return false;
			if (segment == null) {
				if (other.segment != null)
					return false;
			} else if (!segment.equals(other.segment))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "Node [children=" + children + ", segment=" + segment
					+ ", isLeaf=" + isLeaf + "]";
		}

	}

	@Override
	public String toString() {
		return "PrefixTree [head=" + head + "]";
	}

}
