// Stand-in for the TouchPoint catalogue server: answers the requests that the project's API sends.
package opacserver;

/**
 * The hit lists of SisisPart, in TouchPoint's markup of facet groups and applied options.
 */
class TouchPointPart extends SisisPart {
    TouchPointPart(OpacServer server) {
        super(server, true);
    }
}
