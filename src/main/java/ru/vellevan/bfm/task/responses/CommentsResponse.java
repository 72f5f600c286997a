package ru.vellevan.bfm.task.responses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.vellevan.bfm.model.Comment;

/**
 * Answer holding a document's comments; buildTree orders them as a tree for the list.
 */
public class CommentsResponse extends Response {
	public List<Comment> result;

	/**
	 * Puts each answer right after its parent (siblings in Comment order), with depth the nesting
	 * level and countChilds the number of direct answers.
	 */
	public CommentsResponse buildTree() {
		if (result != null) {
			// A sorted copy is scanned while result is refilled, so each sibling group keeps
			// Comment order.
			List<Comment> all = new ArrayList<Comment>(result);
			Collections.sort(all);
			result = new ArrayList<Comment>();
			for (Comment comment : all) {
				// Branches start only at top-level comments; an answer whose parent is absent is
				// never added.
				if (comment.isParent()) {
					addBranch(comment, 0, all);
				}
			}
		}
		return this;
	}

	private void addBranch(Comment comment, int depth, List<Comment> all) {
		comment.setDepth(depth);
		result.add(comment);
		int count = 0;
		for (Comment answer : all) {
			if (!answer.isParent() && answer.commentPID == comment.commentID) {
				count++;
				addBranch(answer, depth + 1, all);
			}
		}
		comment.setCountChilds(count);
	}
}
