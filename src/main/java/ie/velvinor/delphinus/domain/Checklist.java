package ie.velvinor.delphinus.domain;

/**
 * Deprecated with Checklists, whose categories it holds.
 */
@Deprecated
public class Checklist {
}
