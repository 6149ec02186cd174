// Stand-in for the platform: the outcome of deleting a design object.
package com.torneno.object.action.delete;

public class DeleteResult {
  private final Long id;
  private final boolean deleted;

  public DeleteResult(Long id, boolean deleted) {
    this.id = id;
    this.deleted = deleted;
  }

  public Long getId() {
    return id;
  }

  public boolean isDeleted() {
    return deleted;
  }
}
