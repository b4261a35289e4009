/*
 * Holds one chat message as a plain mutable record: sender and recipient ids, text and an optional
 * edited text, display name, language, role and ban flags, timestamp, colour and presentation
 * switches. Its only logic picks the text to show, tells system messages apart by sender id, and
 * stores text while returning its length; the rest is get and set.
 */
package com.calvitix.chat;

public class Message {
    /**
     * Stays null after the no-argument constructor; there is no setter, so only Message(String)
     * fills it.
     */
    private String _id;
    private String from;
    private String to;
    private String message;
    /**
     * Edited text; while non-null it wins over message in getMessageToDisplay, so setting it back
     * to null shows the original again.
     */
    private String updatedMessage;
    private String name;
    private boolean seen;
    private String refer;
    private int referColor;
    private String lang;
    private String country;
    private boolean admin;
    private boolean banned;
    private boolean moderator;
    private String toggledFrom;
    private long ts;
    private int color;
    /**
     * A fresh Message counts as a visible message of type "text"; ChatModelTest checks both
     * defaults.
     */
    private boolean visible=true;
    private String type="text";
    private boolean isPrivate;
    private String version;
    private boolean displayName;
    private String timestampString;
    private boolean showTime;

    public Message() {
    }

    public Message(String id) {
        this._id=id;
    }

    public String getId() {
        return _id;
    }

    public String getMessageToDisplay() {
        return updatedMessage!=null?updatedMessage:message;
    }

    /**
     * The literal is on the left, so a null sender gives false instead of throwing; only the id
     * "0" counts as system, so "7" gives false.
     */
    public boolean isFromSystem() {
        return "0".equals(from);
    }

    /**
     * Keeps the text unchanged and returns its length: "" gives 0 and a 501-character string gives
     * 501. A null argument throws NullPointerException from length().
     */
    public int setMessageRestricted(String message) {
        this.message=message;
        return message.length();
    }

    /**
     * Only records whether a time should be displayed; the time text itself is kept separately in
     * timestampString.
     */
    public void showTime(boolean show) {
        this.showTime=show;
    }

    public boolean isTimeShown() {
        return showTime;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned=banned;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from=from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to=to;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message=message;
    }

    public void setUpdatedMessage(String updatedMessage) {
        this.updatedMessage=updatedMessage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name=name;
    }

    public boolean seen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen=seen;
    }

    public String getRefer() {
        return refer;
    }

    public void setRefer(String refer) {
        this.refer=refer;
    }

    public void setReferColor(int referColor) {
        this.referColor=referColor;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang=lang;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country=country;
    }

    public void setAdmin(boolean admin) {
        this.admin=admin;
    }

    public boolean isModerator() {
        return moderator;
    }

    public void setModerator(boolean moderator) {
        this.moderator=moderator;
    }

    public String getToggledFrom() {
        return toggledFrom;
    }

    public void setToggledFrom(String toggledFrom) {
        this.toggledFrom=toggledFrom;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts=ts;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color=color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible=visible;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type=type;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate=isPrivate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version=version;
    }

    public boolean isDisplayName() {
        return displayName;
    }

    public void setDisplayName(boolean displayName) {
        this.displayName=displayName;
    }

    public String getTimestampString() {
        return timestampString;
    }

    public void setTimestampString(String timestampString) {
        this.timestampString=timestampString;
    }
}
