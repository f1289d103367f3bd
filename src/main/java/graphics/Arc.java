package graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;

import linearAlgebra.MatricesException;
import linearAlgebra.Plane;

import utilities.S;
import utilities.XY;
import utilities.XYZ;

public class Arc {
	XYZ from ,  to , via;
	public XYZ origin, pNormalUnit;
	public double radius, arcAngle, twoDstartAngle;
	public Arc
		(XYZ f, XYZ v, XYZ t){
		from = f;
		to = t; 
		via = v;
		Plane fvp = new Plane(from,via),
			  vtp = new Plane(via,to),
			 abcp = new Plane(from, via, to);
		/*
		 * From normal perspective! Normal is directed out
		 * of the screen. For the system in use, this
		 * should be the unit vector of z=1. This is of 
		 * course the mirror image of the way we ordinarily
		 * think of it because the screen's natural
		 * coordinate system has the z axis directed INTO
		 * the screen. So the angles are computed for this
		 * system and then inverted using this normal thing.
		 */
		pNormalUnit = abcp.normal.unitfy();
		// origin is where the three planes meet. If intersects throws, origin stays null and
		// radius and angles stay 0. draw then uses two straight segments, and closestApproach
		// picks among the three points.
		try{
			origin = abcp.intersects(fvp, vtp);
			}
		catch(MatricesException me){
			origin = null; return;}
		radius = origin.distance(from);
		/*
		 * Use of 'via' point to compute angles destroys my
		 * ability to specify y coordinates in the normal 
		 * manner (that is, in the direction from top of 
		 * screen to bottom of screen) because via always 
		 * must be left vs right, top vs bottom, of from and to
		 *  according to the assumption for the calculation below.
		 */
		XYZ v2f = from.sub(via).unitfy();
		XYZ v2t = to.sub(via).unitfy();
		double theta = Math.acos(v2f.dot(v2t));
		// theta is the angle at via between the chords to from and to, and the arc through via
		// spans 2π - 2θ. For example, via on a semicircle gives θ = π/2 and arcAngle = π.
		arcAngle = Math.PI*2 - 2*theta;
		// y is negated because screen y grows downward.
		twoDstartAngle = 
				Math.atan2(-(from.y-origin.y),from.x-origin.x);
		// For points in the z = 0 plane the normal's z is ±1, so this only sets the sign.
		arcAngle *= -pNormalUnit.z; // flip if normal directed into screen
	}
	public Arc(XY f, XY v, XY t){
		this(
				new XYZ(f.x, f.y, 0), 
			new XYZ(v.x, v.y, 0),
				new XYZ(t.x, t.y, 0)
				);
		}
	public Arc(int x1,  int y1,  int x2, int y2, int x3, int y3){
		this(new XYZ(x1,y1,0), new XYZ(x2, y2, 0), new XYZ(x3,y3,0));
	}
	@Override
	public String toString(){
		String rval= "Arc";
		rval += " at:"+origin;
		rval += " r:"+ radius;
		rval += " 2DstartAngle:"+twoDstartAngle;
		rval += " arcAngle:"+ arcAngle;
		rval += "  normal:"+pNormalUnit;
		return rval;
		}
	int rnd(double d){return (int)Math.round(d);}
	public void draw(Graphics2D g2, Color color, Integer width){
		if(width!=null)g2.setStroke(new BasicStroke(width));
		if(color!=null)g2.setColor(color);
		draw(g2);
		}
	public void draw(Graphics2D g2){
		// Endpoints less than 10 units apart are drawn as a straight line.
		if(from.distance(to)<10){
			g2.drawLine
			((int)from.x, (int)from.y, (int)to.x, (int)to.y);
			return;
			}
		if(origin == null){
			g2.drawLine
			((int)from.x, (int)from.y,(int)via.x, (int)via.y);
			g2.drawLine
			((int)via.x, (int)via.y, (int)to.x, (int)to.y);
			return;
			} 
		// Arc2D takes degrees, so both angles are converted from radians.
		g2.draw (new Arc2D.Double(
				origin.x-radius, origin.y-radius,
					radius*2, radius*2,
				twoDstartAngle*360/Math.PI/2,
					arcAngle*360/Math.PI/2,
				Arc2D.OPEN
				));
	}
	public XY pointAt(double angle){
		// The negated sine matches the flipped y used for twoDstartAngle; the origin is rounded to
		// whole pixels.
		XY xy = new XY(
				Math.cos(angle)*radius,
				-Math.sin(angle)*radius);
		return xy.plus(rnd(origin.x),rnd(origin.y));
	}
	static S myS = new S();
	public XY closestApproach(XY sought){
		if(origin==null){
			XYZ sot = new XYZ(sought.x, sought.y, 0);
			double distance = Double.MAX_VALUE;
			XYZ rslt = new XYZ(100000,100000,100000);
			double tmp;
			if((tmp=from.distance(sot))<distance){
				distance = tmp;
				rslt = from;
			}
			if((tmp=via.distance(sot))<distance){
				distance = tmp;
				rslt = via;
			}
			if((tmp=to.distance(sot))<distance){
				distance = tmp;
				rslt = to;
			}
			return new XY(rslt.x, rslt.y);
			}
		//DO SOMETHING ABOUT NORMAL HERE!
		double angle = 
			Math.atan2(-(
						sought.y-origin.y)
					,sought.x-origin.x);
		double start = twoDstartAngle;
		double end = start + arcAngle;
		// Bring angle onto the same turn as the span from start toward end.
		if(arcAngle >= 0 && angle < start) angle += Math.PI*2;
		else if(arcAngle < 0 && angle > start) angle -= Math.PI*2;
		XY startXY = pointAt(start);
		XY endXY =  pointAt(end);
		XY rsltXY = pointAt(angle);
		// Both orders are tested because arcAngle can be negative, which puts end below start.
		if(!((start <= angle) && (angle <= end))
				&& ! ((end  <= angle) && (angle <= start))
		){
			/*
			 * angle lies outside the arc in either
			 * direction, so snap to the nearer endpoint
			 */
			if(startXY.distance(sought)<
				endXY.distance(sought))
				rsltXY = startXY;
			else rsltXY = endXY;
			}
		return rsltXY;
		}

}
