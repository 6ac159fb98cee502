// Stand-in for an androidx view host (R8-renamed; no registry serves it).
package view;

public class ViewHost {
}
