/*
 * Holds one fact as mutable strings: an id fixed by the constructor, plus user, predicat and
 * subject set and read through accessors, each starting empty until set.
 */
package com.calvitix.chat;

public class Fact {
	private String _id="";
	private String subject="";
    private String user="";
    private String predicat="";

	/**
	 * The id is stored as given, with no check for null or empty.
	 */
	public Fact(String id) {
		this._id=id;
	}

    public void setUserName(String user) {
        this.user=user;
    }

    public void setPredicat(String predicat) {
        this.predicat=predicat;
    }

    public void setSubject(String s) {
        this.subject=s;
    }

    public String getUser(){
        return user;
    }

    public String getPredicat() {
        return predicat;
    }

    public String getSubject() {
        return subject;
    }
}
