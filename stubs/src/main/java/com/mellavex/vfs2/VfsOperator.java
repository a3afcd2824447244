// Stand-in for the platform's VFS operator (who acts on the store); carries nothing here.
package com.mellavex.vfs2;

import org.springframework.stereotype.Component;

@Component
public class VfsOperator {
}
