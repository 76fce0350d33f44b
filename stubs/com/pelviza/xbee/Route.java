/* Stand-in for the maker's radio module library (com.pelviza.xbee): routes between modules; the program uses only
 * the status of a link direction. */
package com.pelviza.xbee;

/**
 * Route between modules.
 */
public class Route {

	private Route() {
	}

	/**
	 * Status of one direction of a link between two modules.
	 */
	public enum RouteStatus {
		/** The direction was heard in the last neighbour tables. */
		ACTIVE(0, "Active"),
		/** The direction was heard before but not in the last neighbour tables. */
		INACTIVE(1, "Inactive"),
		/** Nothing is known of the direction. */
		UNKNOWN(255, "Unknown");

		private final int id;
		private final String name;

		private RouteStatus(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Returns the identifier of the status.
		 * 
		 * @return The identifier.
		 */
		public int getID() {
			return id;
		}

		/**
		 * Returns the name of the status.
		 * 
		 * @return The name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Returns the status with an identifier.
		 * 
		 * @param id The identifier.
		 * @return The status, {@link #UNKNOWN} if none has it.
		 */
		public static RouteStatus get(int id) {
			for (RouteStatus status : values())
				if (status.id == id)
					return status;
			return UNKNOWN;
		}
	}
}
