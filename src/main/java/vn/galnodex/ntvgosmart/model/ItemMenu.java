package vn.galnodex.ntvgosmart.model;

/**
 * A menu entry. The menu row only tells it apart from other items.
 */
public class ItemMenu {
}
