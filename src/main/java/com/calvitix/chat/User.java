/*
 * Represents a chat user with an immutable id and mutable name, role flags, colour, version, room,
 * rocket count and a pong flag. Equality and hashing use the id alone, so instances act as map
 * keys or set members by id.
 */
package com.calvitix.chat;

public class User {
    private final String id;
    private String name;
    private boolean admin;
    private boolean moderator;
    private int color;
    private String version;
    private String room;
    private int rockets;
    private boolean pong;

    public User(String id) {
        this.id=id;
        // The colour starts as Util.getColorFromId(id), so equal ids start with equal colours;
        // setColor can replace it later.
        this.color=Util.getColorFromId(id);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name=name;
    }

    public void setAdmin(boolean admin) {
        this.admin=admin;
    }

    public void setModerator(boolean moderator) {
        this.moderator=moderator;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color=color;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version=version;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room=room;
    }

    public int getRockets() {
        return rockets;
    }

    public void setRockets(int rockets) {
        this.rockets=rockets;
    }

    /**
     * Returns whatever pong(boolean) last set, false until then.
     */
    public boolean ping() {
        return pong;
    }

    public void pong(boolean pong) {
        this.pong=pong;
    }

    @Override
    public boolean equals(Object o) {
        // Name, roles and colour are ignored, so two Users with id "7" are equal; a null id makes
        // hashCode throw, and equals throw against another User.
        return o instanceof User && id.equals(((User)o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
