// Stand-in for an androidx view host (no registry serves it).
package view;

public class ViewHost {
}
