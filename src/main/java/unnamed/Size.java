/*
 * Mutable width and height pair with value equality, copying and a "(w, h)" string form.
 */
package unnamed;

public final class Size {

	public int width;
	public int height;

	public Size() {
		this.width = 0;
		this.height = 0;
	}

	public Size(int w, int h) {
		this.width = w;
		this.height = h;
	}

	public Size(Size other) {
		this.width = other.width;
		this.height = other.height;
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append('(');
		sb.append(this.width);
		sb.append(", ");
		sb.append(this.height);
		sb.append(')');
		return sb.toString();
	}

	public final boolean equals(Object other) {
		if (other instanceof Size) {
			return this.sameSize((Size) other);
		}
		return false;
	}

	private boolean sameSize(Size other) {
		if (other.width == this.width && other.height == this.height) {
			return true;
		}
		return false;
	}

	/**
	 * XOR keeps equal sizes hashing equal, as equals needs; for example, (3, 5) and (5, 3) both
	 * hash to 6.
	 */
	public final int hashCode() {
		return this.width ^ this.height;
	}
}
