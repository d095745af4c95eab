/*
 * Holds one node of a tree of compared values: a path, its old and new value, the change types
 * found there and the child nodes below it. A node built around another node (a ref) keeps no data
 * of its own and routes most reads and writes to that target, so one subtree can hang under
 * several parents. calculateDirectionalImpact walks the tree and fills the impact fields, which
 * format then shows in brackets, or "-" while they are still null. toString and
 * toStringOnlyChanges render the tree as indented text, and hasNoLoops checks that no node is
 * reached twice.
 */
package com.zenvetia.changeimpact.changeitem;

import com.zenvetia.changeimpact.utils.IDUtils;
import com.zenvetia.changeimpact.utils.StringUtils;
import com.zenvetia.changeimpact.utils.log.Log;
import com.zenvetia.changeimpact.wsdl._WSDLEntity;
import com.zenvetia.changeimpact.wsdldiff.Explanation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A single change item. Could be the root, and leaf.
 */
public class ChangeItem implements Serializable
{
	private static final long	serialVersionUID	= -2361000342753089155L;
	/**
	 * Identity used by equals and hashCode. A ref wrapper gets its own id here, so a wrapper and
	 * its target are never equal, and getUuid on a wrapper does not return the target's id.
	 */
	private String		id = IDUtils.tsid();
	private String				path;
	private String oldId;
	private String newId;
	
	private String				oldValue;
	/** The current value. */
	private String				newValue;
	/**
	 * Must not contain null elements; both value constructors reject them.
	 */
	private ChangeType[] 		changeTypes;
	private ChangeType[] 		nestedChangeTypes;
	/**
	 * @deprecated use plainExplanation
	 */
	@Deprecated
	private Explanation			explanation;
	private String plainExplanation;
	
	private String oldEffective;
	private String newEffective;
	
	/**
	 * Aggregate impacts start null, which means not computed yet; the own impacts start at OK
	 * instead.
	 */
	private ImpactType impactForInput = null;
	private ImpactType ownImpactForInput = ImpactType.OK;
	private ImpactType impactForOutput = null;
	private ImpactType ownImpactForOutput = ImpactType.OK;
	/**
	 * Cached by getDepth on first use and never cleared, so later add calls do not change it.
	 */
	private Integer depth;
	
	/**
	 * Stays empty on a ref wrapper, because getChildren and add go to the target's list.
	 */
	private List<ChangeItem> children = new ArrayList<ChangeItem>();
	
	private ChangeItem ref;
	
	public _WSDLEntity oldEntity;

	public _WSDLEntity newEntity;

	/**
	 * The setters run before the null check, so a null change type throws only after the fields
	 * are filled. A null array passed in place of the varargs fails with a NullPointerException in
	 * the loop.
	 */
	public ChangeItem(String path, String oldValue, String newValue, Explanation explanation, String oldEffective, String newEffective, ChangeType...changeTypes)
	{
		this.setPath(path);
		this.setOldValue(oldValue);
		this.setNewValue(newValue);
		this.setChangeTypes(changeTypes);
		this.setExplanation(explanation);
		this.setOldEffective(oldEffective);
		this.setNewEffective(newEffective);
		for (ChangeType c : changeTypes)
		{
			if (c == null)
			{
				throw new RuntimeException("Null ChangeType in " + path);
			}
		}
	}
	
	/**
	 * Same as the constructor above, but stores free text; explanation stays null, so format
	 * prints this text instead.
	 */
	public ChangeItem(String path, String oldValue, String newValue, String plainExplanation, String oldEffective, String newEffective, ChangeType...changeTypes)
	{
		this.setPath(path);
		this.setOldValue(oldValue);
		this.setNewValue(newValue);
		this.setChangeTypes(changeTypes);
		this.setPlainExplanation(plainExplanation);
		this.setOldEffective(oldEffective);
		this.setNewEffective(newEffective);
		for (ChangeType c : changeTypes)
		{
			if (c == null)
			{
				throw new RuntimeException("Null ChangeType in " + path);
			}
		}
	}

	/**
	 * Leaves every field except id null; reads and most writes then go to ref.
	 */
	public ChangeItem(ChangeItem ref)
	{
		this.ref = ref;
	}
	
	
	/**
	 * Not delegated: the ids are stored on this object even when it wraps a ref.
	 */
	public void setIds(String oldId, String nueId)
	{
		this.oldId = oldId;
		this.newId = nueId;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Renders the whole tree from indent 0, unchanged nodes included.
		this.toString(sb, null, 0, false);
		return sb.toString();
	}

	public String toStringOnlyChanges()
	{
		if (this.ref!=null)
		{
			return ref.toStringOnlyChanges();
		}
		StringBuilder sb = new StringBuilder();
		this.toString(sb, null, 0, true);
		return sb.toString();
	}
	
	/**
	 * Returns false only when onlyChanges is set and nothing in this subtree changed, and prints
	 * nothing in that case; otherwise it prints this node and its children and returns true. With
	 * onlyChanges off, changed stays true for every child, so unchangedBefore is always null and
	 * no context lines are added.
	 */
	private boolean toString(StringBuilder sb, ChangeItem unchangedSiblingBefore, int off, boolean onlyChanges)
	{
		if (this.ref!=null)
		{
			return this.ref.toString(sb, unchangedSiblingBefore, off, onlyChanges);
		}
		
		boolean changed = true;
		if (onlyChanges)
		{
			changed = this.isChangedDownTheTree();
		}
		
		if (!changed)
		{
			return false;
		}
		
		String padding = "";
		for (int i = 0; i < off; i++)
		{
			padding = padding + " ";
		}
		
		//Serious change compression
		if (onlyChanges && changed && unchangedSiblingBefore != null)
		{
			// TODO use format.
			String ell = String.format("%-45s%s%s","", padding, "...\n");
			sb.append(ell);
			unchangedSiblingBefore.format(sb, padding);
		}
		this.format(sb, padding);
		
		ChangeItem unchangedBefore = null;
		ChangeItem changedBefore = null;
		
		// Trace with children A (unchanged), B (changed), C and D (unchanged): A prints nothing
		// and becomes unchangedBefore; B prints "...", A, then B; C is printed as trailing context
		// and resets unchangedBefore; D prints nothing. The result is ..., A, B, C.
		for ( int i = 0; i < getChildren().size(); i++)
		{
			ChangeItem ci = this.getChildren().get(i);
			ChangeItem ref = ci.getRef();
			if (ref != null)
			{
				// getDepth is computed by ChangeItemUtils on the target and cached there.
				int refDepth = ref.getDepth();
				
				if (refDepth>50)
				{
					// Referenced tree is too deep; show its top line only and go on with the next child.
					ci.format(sb, padding + "  ");
					String res = String.format("%-45s%s%s\n","", padding, "    (ALREADY COMPARED SOMEWHERE ABOVE)");
					sb.append(res);
					continue;
				}				
				
				// Marks that the lines below come from a shared subtree reached through a ref.
				String res = String.format("%-45s%s%s\n","", padding, "  BY REF:");
				sb.append(res);
				ci = ref;
			}
			changed = ci.toString(sb, unchangedBefore, off+2, onlyChanges);
			
			// Remembered so that the next changed sibling can print it as leading context.
			unchangedBefore = changed ? null : ci;
			
			//print last unchanged if thisone just changed and last was unchanged.
			if (!changed &&  changedBefore != null) //prev changed, this not
			{
				ci.format(sb, padding+"  "); // TODO should be sep method dood.
				// Cleared so the same node is not printed a second time as leading context for a
				// later change.
				unchangedBefore = null; 
			}
			changedBefore = changed ? ci : null;
		}
		return true;
	}

	/**
	 * Prints one line per change type; only the first line carries the impacts, path, values and
	 * effective values. Every line but the last gets " +" to show that the types belong together.
	 */
	public void format(StringBuilder sb, String padding)
	{
		if (this.ref!=null)
		{
			this.ref.format(sb, padding);
			return;
		}
		for (int cti = 0; cti < getChangeTypes().length; cti++)
		{
			ChangeType ct = getChangeTypes()[cti];
			String cts = (ct == null) ? "null" : ct.toString();
			if (cti == 0)
			{
				// Add Impacts to very first type.
				String impacts = String.format(" [%s/%s]", 
						(this.getImpactForInput() != null ? this.getImpactForInput() : "-"), 
						(this.getImpactForOutput() != null ? this.getImpactForOutput() : "-"));
				cts = cts + impacts;
			}
			if (cti < getChangeTypes().length - 1)
			{
				cts = cts + " +";
			}
			// NO_CHANGE blanks the whole type column, impacts included, and then also suppresses
			// the explanation on this line.
			if (ChangeType.NO_CHANGE.equals(ct))
			{
				cts = "";
			}
			
			String msg = "\n";
			if (cti == 0)
			{
				
				// Equal values print only once, and a value of "true" prints nothing, so a flag
				// shows only its path; different values print as "old -> new".
				msg = getPath() + " " 
						+ (ChangeItemUtils.isEqual(getOldValue(), getNewValue()) 
								? ("true".equals(getNewValue()) ? "" : getNewValue()) 
								: getOldValue() + " -> " + getNewValue()
					);
			
				// Effective values follow " // ": old "a" and new "b" give "// a -> b", equal
				// values give "// a", and an empty old with new "b" gives "// b".
				if (StringUtils.isNotNullOrEmpty(getOldEffective()) || StringUtils.isNotNullOrEmpty(getNewEffective()))
				{
					boolean sameValue = StringUtils.isEqual(getOldEffective(),  getNewEffective());
					msg = msg + " // ";
					if (StringUtils.isNotNullOrEmpty(getOldEffective()))
					{
						msg = msg + getOldEffective();
						if (!sameValue && StringUtils.isNotNullOrEmpty(getNewEffective()))
						{
							msg = msg + " -> ";
						}
					}
					if (!sameValue && StringUtils.isNotNullOrEmpty(getNewEffective()))
					{
						msg = msg + getNewEffective();
					}
				}
			}
			// The deprecated Explanation enum wins over the plain text when both are set.
			String res = String.format("%-45s%s%s %s\n",cts, padding, msg, "".equals(cts) ? "" : getExplanation() != null ? getExplanation().name() : getPlainExplanation());
			sb.append(res);
		}	
	}


	/**
	 * 
	 * @param direction
	 *            NULL = both, "input" = input
	 *            ,"output"=output
	 */
	public void calculateDirectionalImpact(String direction)
	{
		// The work is done on the target, so a subtree shared through several refs is computed
		// once for each ref.
		ChangeItem ref = this.getRef();
		if (ref != null)
		{
			ref.calculateDirectionalImpact(direction);
			return;
		}
		
		// These paths fix the direction for this node and, since direction is passed down, for its
		// whole subtree.
		if ("INPUT".equals(getPath()) || "SOAPACTION".equals(getPath()))
		{
			direction = "input";
		}
			
		if ("OUTPUT".equals(getPath()) || "FAULT".equals(getPath()))
		{
			direction = "output";
		}
		// With no direction, both input and output impacts are computed; otherwise only the one
		// for the given direction.
		if (direction == null)
		{
			ImpactType it = ChangeItemUtils.changeTypesToImpactType(changeTypes, true);
			this.setOwnImpactForInput(it);

			ImpactType ot = ChangeItemUtils.changeTypesToImpactType(changeTypes, false);
			this.setOwnImpactForOutput(ot);
		}
		else
		{
			if ("input".equals(direction))
			{
				ImpactType it = ChangeItemUtils.changeTypesToImpactType(changeTypes, true);
				this.setOwnImpactForInput(it);
			}
			else
			{
				ImpactType ot = ChangeItemUtils.changeTypesToImpactType(changeTypes, false);
				this.setOwnImpactForOutput(ot);
			}
		}


		// Each change type's impact is folded into the current aggregate through highestImpact. A
		// second call therefore starts from the previous result rather than from null.
		for (ChangeType ct : ref != null ? ref.getChangeTypes()
				: getChangeTypes())
		{
			if (ct == null)
			{
				// Bug
				Log.error("Child CT NULL: " + this);
			}

			if (direction == null)
			{
				ImpactType it = ChangeItemUtils.changeTypeToImpactType(ct, true);
				this.setImpactForInput(ChangeItemUtils.highestImpact(it, this.getImpactForInput()));

				ImpactType ot = ChangeItemUtils.changeTypeToImpactType(ct,false);
				this.setImpactForOutput(ChangeItemUtils.highestImpact(ot, this.getImpactForOutput()));
			}
			else
			{
				if ("input".equals(direction))
				{
					ImpactType it = ChangeItemUtils.changeTypeToImpactType(ct,true);
					this.setImpactForInput(ChangeItemUtils.highestImpact(it, this.getImpactForInput()));
				}
				else
				{
					ImpactType it = ChangeItemUtils.changeTypeToImpactType(ct, false);
					this.setImpactForOutput(ChangeItemUtils.highestImpact(it, this.getImpactForOutput()));
				}
			}
		}
		for (ChangeItem ci : ref != null ? ref.getChildren()
				: getChildren())
		{
			if (ci == null)
			{
				// Bug
				Log.error("Child CI NULL: " + this);
			}

			// The child is computed first, so its aggregate is final before it is folded into this
			// node's.
			ci.calculateDirectionalImpact(direction);
			this.setImpactForInput(ChangeItemUtils.highestImpact(ci.getImpactForInput(), this
					.getImpactForInput()));
			this.setImpactForOutput(ChangeItemUtils.highestImpact(ci.getImpactForOutput(), this
					.getImpactForOutput()));
		}
	}
	
	
	/**
	 * Searches depth first and stops at the first change. A null change type counts as a change,
	 * while an empty array with no children gives false.
	 */
	public boolean isChangedDownTheTree()
	{
		if (ref != null)
		{
			return ref.isChangedDownTheTree();
		}
		
		for (ChangeType ct: getChangeTypes())
		{
			if (! ChangeType.NO_CHANGE.equals(ct))
			{
				return true;
			}
		}
		
		for (ChangeItem ci : getChildren())
		{
			if (ci.isChangedDownTheTree())
			{
				return true;
			}
		}
		
		return false;
	}
	

	/**
	 * Returns only true, because a failed check throws "LOOP". The search starts from the target
	 * when this is a wrapper.
	 */
	public boolean hasNoLoops()
	{
		if (this.ref != null)
		{
			return this.ref.hasNoLoops();
		}
		
		ArrayList<ChangeItem> known = new ArrayList<ChangeItem>();
		
		boolean hasNoLoops = this.hasNoLoops(known);
		if (!hasNoLoops)
		{
			throw new RuntimeException("LOOP");
		}
		return hasNoLoops;
	}
	
	/**
	 * Nodes are compared by identity, and wrappers resolve to their target first. So two refs to
	 * the same target in separate branches also count as a duplicate, not only a real cycle; the
	 * check scans a list, so it costs quadratic time in the number of nodes.
	 */
	private boolean hasNoLoops(List<ChangeItem> known)
	{
		if (this.ref != null)
		{
			return this.ref.hasNoLoops(known);
		}
		
		for (ChangeItem k: known)
		{
			if (this == k)
			{
				System.out.println("DUPLICATE CHANGE ITEM " + this.getPath() + " " + this.getOldValue() + " " + this.getNewValue());
				return false;
			}
		}
		known.add(this);
		for (ChangeItem ci: getChildren())
		{
			if (!ci.hasNoLoops(known))
			{
				return false;
			}
		}
		return true;
	}

	// ===========================================================================
	// Accessors delegate to the referenced ChangeItem if one is set

	public void add(ChangeItem ci)
	{
		// Checked only when assertions are enabled. getChildren delegates, so adding to a wrapper
		// adds to the target's children.
		assert ci != null;
		getChildren().add(ci);
	}

	// ---------------------------------------------------------------------------
	// SETTERS AND GETTERS
	// ---------------------------------------------------------------------------

	public String getUuid()
	{
		return id;
	}

	public String getPath()
	{
		// Reads the target's field directly, so only one level of ref is followed; if the target
		// is itself a wrapper, its null path is returned.
		if (this.ref != null)
		{
			return this.ref.path;
		}
		return path;
	}

	
	/**
	 * Not delegated: on a wrapper this sets a field that getPath ignores while ref is set, and
	 * setOldValue and setNewValue act the same way.
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	public String getOldValue()
	{
		if (this.ref != null)
		{
			return this.ref.oldValue;
		}
		return oldValue;
	}

	public void setOldValue(String oldValue)
	{
		this.oldValue = oldValue;
	}

	public String getNewValue()
	{
		if (this.ref != null)
		{
			return this.ref.newValue;
		}
		return newValue;
	}

	public void setNewValue(String newValue)
	{
		this.newValue = newValue;
	}

	public ChangeType[] getChangeTypes()
	{
		if (this.ref != null)
		{
			return this.ref.changeTypes;
		}
		return changeTypes;
	}

	public void setChangeTypes(ChangeType[] changeTypes)
	{
		if (this.ref != null)
		{
			this.ref.setChangeTypes(changeTypes);
		}
		else
		{
			this.changeTypes = changeTypes;
		}
	}

	public ChangeType[] getNestedChangeTypes()
	{
		if (this.ref != null)
		{
			return this.ref.nestedChangeTypes;
		}
		return nestedChangeTypes;
	}

	public void setNestedChangeTypes(ChangeType[] nestedChangeTypes)
	{
		if (this.ref != null)
		{
			this.ref.nestedChangeTypes = nestedChangeTypes;
		}
		else
		{
			this.nestedChangeTypes = nestedChangeTypes;
		}
	}
	
	public Explanation getExplanation()
	{
		if (this.ref != null)
		{
			return this.ref.explanation;
		}
		return explanation;
	}

	public void setExplanation(Explanation explanation)
	{
		if (this.ref != null)
		{
			this.ref.setExplanation(explanation);
		}
		else
		{
			this.explanation = explanation;
		}
	}

	public String getPlainExplanation()
	{
		if (this.ref != null)
		{
			return this.ref.plainExplanation;
		}
		return plainExplanation;
	}

	public void setPlainExplanation(String plainExplanation)
	{
		if (this.ref != null)
		{
			this.ref.setPlainExplanation(plainExplanation);
		}
		else
		{
			this.plainExplanation = plainExplanation;
		}
	}
	

	
	public String getOldEffective()
	{
		if (this.ref != null)
		{
			return this.ref.oldEffective;
		}
		return oldEffective;
	}

	public void setOldEffective(String oldEffective)
	{
		if (this.ref != null)
		{
			this.ref.setOldEffective(oldEffective);
			return;
		}
		this.oldEffective = oldEffective;
	}

	public String getNewEffective()
	{
		if (this.ref != null)
		{
			return this.ref.newEffective;
		}
		return newEffective;
	}
	
	public void setNewEffective(String newEffective)
	{
		if (this.ref != null)
		{
			this.ref.setNewEffective(newEffective);
			return;
		}
		this.newEffective = newEffective;
	}
	

	public ImpactType getImpactForInput()
	{
		if (this.ref != null)
		{
			// The impact accessors go through the target's own accessors, so they follow chains of
			// refs to the end.
			return this.ref.getImpactForInput();
		}
		return impactForInput;
	}

	public void setImpactForInput(ImpactType impact)
	{
		if (this.ref != null)
		{
			this.ref.setImpactForInput(impact);
			return;
		}
		this.impactForInput = impact;
	}

	public ImpactType getImpactForOutput()
	{
		if (this.ref != null)
		{
			return this.ref.getImpactForOutput();
		}
		return impactForOutput;		
	}

	public void setImpactForOutput(ImpactType impact)
	{
		if (this.ref != null)
		{
			this.ref.setImpactForOutput(impact);
			return;
		}
		this.impactForOutput = impact;
	}

	public ImpactType getOwnImpactForInput()
	{
		if (this.ref!= null)
		{
			return this.ref.getOwnImpactForInput();
		}
		return ownImpactForInput;
	}

	public void setOwnImpactForInput(ImpactType ownImpact)
	{
		if (this.ref != null)
		{
			this.ref.setOwnImpactForInput(ownImpact);
			return;
		}
		this.ownImpactForInput = ownImpact;
	}

	public ImpactType getOwnImpactForOutput()
	{
		if (this.ref!= null)
		{
			return this.ref.getOwnImpactForOutput();
		}
		return ownImpactForOutput;
	}

	public void setOwnImpactForOutput(ImpactType ownImpact)
	{
		if (this.ref != null)
		{
			this.ref.setOwnImpactForOutput(ownImpact);
			return;
		}
		this.ownImpactForOutput = ownImpact;
	}

	public List<ChangeItem> getChildren()
	{
		if (this.ref != null)
		{
			return ref.children;
		}
		return children;
	}

	public void setChildren(List<ChangeItem> children)
	{
		if (this.ref != null)
		{
			this.ref.setChildren(children);
			return;
		}
		this.children = children;
	}
	
	public ChangeItem getRef()
	{
		return this.ref;
	}
	
	
	public int getDepth()
	{
		if (this.ref != null)
		{
			return this.ref.getDepth();
		}
		
		if (this.depth != null)
		{
			return this.depth.intValue();
		}
		
		// Worked out on first use from the current children and kept.
		depth = ChangeItemUtils.calculateDepth(this);
		return depth.intValue();
	}
	
	
	@Override
	public int hashCode()
	{
		// Based on id alone, matching equals; two nodes with the same content but different ids
		// are different keys.
		return Objects.hash(this.id);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChangeItem other = (ChangeItem) obj;
		return Objects.equals(this.id, other.id);
	}

	
	
	public String getOldId()
	{
		return oldId;
	}
	public String getNewId()
	{
		return newId;
	}
	

}
