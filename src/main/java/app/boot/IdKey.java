/*
 * Hash key whose hash code and equality are the int id alone; id must stay fixed while the key
 * sits in a hash container.
 */
package app.boot;

class IdKey {
    int id = -1;

    public int hashCode() {
        return id;
    }

    public boolean equals(Object o) {
        if (o instanceof IdKey) {
            IdKey k = (IdKey) o;
            return id == k.id;
        }
        return false;
    }
}
