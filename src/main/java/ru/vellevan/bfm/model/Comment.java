/*
 * Comment read by Jackson, with display helpers and tree bookkeeping. commentPID links a reply to
 * its parent. Depth and child count have no JSON mapping and are filled through their setters by
 * whatever builds the tree. Comments sort by descending commentID.
 */
package ru.vellevan.bfm.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import ru.vellevan.bfm.util.DateUtil;

public class Comment implements Comparable<Comment>, Treeable {
    @JsonProperty("CommentID")
    public int commentID;
    @JsonProperty("CommentPID")
    public int commentPID;
    @JsonProperty("Text")
    public String text;
    @JsonProperty("TextPlain")
    public String textPlain;
    @JsonProperty("PublicationTime")
    public Date publicationTime;
    @JsonProperty("Author")
    public Author author;

    private int depth;
    private int countChild;

    public String author() {
        // Uses the fixed label "Анонимус" whenever login is null, even if a first or last name is
        // present.
        return author.login == null ? "Анонимус" : author.getFullName();
    }

    public String datePrinted() {
        return DateUtil.formatSmartTime(publicationTime);
    }

    public boolean isParent() {
        // A parent ID of zero or less marks a top-level comment.
        return commentPID <= 0;
    }

    @Override
    public int compareTo(Comment comment) {
        // Subtracts this ID from the other's, so higher IDs sort first. On a comment with ID 5,
        // compareTo the one with ID 9 gives 9-5=4, which places 9 before 5.
        return comment.commentID - commentID;
    }

    public int getDepth() {
        return depth;
    }

    public int getCountChilds() {
        return countChild;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setCountChilds(int countChild) {
        this.countChild = countChild;
    }

    @Override
    public String toString() {
        return "Comment{" +
                "commentID='" + commentID + '\'' +
                ", commentPID='" + commentPID + '\'' +
                ", text='" + text + '\'' +
                ", textPlain='" + textPlain + '\'' +
                ", publicationTime=" + publicationTime +
                ", userID='" + author.userID + '\'' +
                ", firstName='" + author.firstName + '\'' +
                ", lastName='" + author.lastName + '\'' +
                ", login='" + author.login + '\'' +
                '}';
    }
}
