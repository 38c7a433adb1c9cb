/**
 * Grammar of the calculator's expressions, as the keypads and the widget write them.
 * MathExpression takes INT to FLOAT as the number tokens, so these two rules stay next to each
 * other.
 */
grammar Expr;

@parser::members {
    public enum TrigMode { DEG, RAD, GRAD }

    /** The last result, read by "ANS" in an expression. */
    public Double ANS = 0.0;
    public TrigMode trigMode = TrigMode.DEG;

    private double toRadians(double a) {
        if (trigMode == TrigMode.DEG) return Math.toRadians(a);
        return trigMode == TrigMode.GRAD ? a * Math.PI / 200 : a;
    }

    private double fromRadians(double r) {
        if (trigMode == TrigMode.DEG) return Math.toDegrees(r);
        return trigMode == TrigMode.GRAD ? r * 200 / Math.PI : r;
    }

    /** Drops the rounding error of the angle conversion, so that cos(90) in DEG is 0. */
    private static double trig(double r) {
        return Math.abs(r) < 1e-15 ? 0 : r;
    }

    /** n!/(n-r)!, NaN unless both are whole numbers with 0 <= r <= n; r = n gives n!. */
    private static double permutations(double n, double r) {
        if (n != Math.rint(n) || r != Math.rint(r) || r < 0 || r > n) return Double.NaN;
        double p = 1;
        for (double i = n - r + 1; i <= n && p != Double.POSITIVE_INFINITY; i++) p *= i;
        return p;
    }

    private double function(int type, double a) {
        switch (type) {
        case SQRT: return Math.sqrt(a);
        case CBRT: return Math.cbrt(a);
        case SIN: return trig(Math.sin(toRadians(a)));
        case COS: return trig(Math.cos(toRadians(a)));
        case TAN: return trig(Math.tan(toRadians(a)));
        case SINH: return Math.sinh(a);
        case COSH: return Math.cosh(a);
        case TANH: return Math.tanh(a);
        case ASIN: return fromRadians(Math.asin(a));
        case ACOS: return fromRadians(Math.acos(a));
        case ATAN: return fromRadians(Math.atan(a));
        case LN: return Math.log(a);
        case LG: return Math.log10(a);
        case LB: return Math.log(a) / Math.log(2);
        default: return Math.abs(a);
        }
    }
}

eval returns [double v]
    : s=sum EOF {$v = $s.v;}
    ;

sum returns [double v]
    : a=product {$v = $a.v;}
      ( PLUS b=product {$v += $b.v;}
      | MINUS b=product {$v -= $b.v;}
      )*
    ;

// A factor written straight after another, as in 2π or 3(4), multiplies.
product returns [double v]
    : a=unary {$v = $a.v;}
      ( MUL b=unary {$v *= $b.v;}
      | DIV b=unary {$v /= $b.v;}
      | MOD b=unary {$v = $v % $b.v;}
      | c=power {$v *= $c.v;}
      )*
    ;

unary returns [double v]
    : MINUS u=unary {$v = -$u.v;}
    | p=power {$v = $p.v;}
    ;

// x^y, the y-th root of x written yⁿ√x, nCr and nPr
power returns [double v]
    : a=postfix {$v = $a.v;}
      ( POW e=unary {$v = Math.pow($v, $e.v);}
      | NROOT e=unary {$v = Math.pow($e.v, 1 / $v);}
      | NCR r=postfix {$v = permutations($v, $r.v) / permutations($r.v, $r.v);}
      | NPR r=postfix {$v = permutations($v, $r.v);}
      )?
    ;

postfix returns [double v]
    : a=atom {$v = $a.v;}
      ( FACTORIAL {$v = permutations($v, $v);}
      | PERCENT {$v /= 100;}
      )*
    ;

atom returns [double v]
    : INT {$v = Double.parseDouble($INT.text);}
    | FLOAT {$v = Double.parseDouble($FLOAT.text);}
    | PI {$v = Math.PI;}
    | EULER {$v = Math.E;}
    | LAST {$v = ANS;}
    | OPEN s=sum CLOSE {$v = $s.v;}
    | f=(SQRT | CBRT | SIN | COS | TAN | SINH | COSH | TANH | ASIN | ACOS | ATAN | LN | LG | LB | ABS)
      a=atom {$v = function($f.type, $a.v);}
    ;

CLOSE : ')' ;
OPEN : '(' ;
PLUS : '+' ;
MINUS : '-' ;
MUL : '×' ;
DIV : '÷' ;
POW : '^' ;
INT : [0-9]+ ;
FLOAT : [0-9]+ '.' [0-9]* EXPONENT? | '.' [0-9]+ EXPONENT? | [0-9]+ EXPONENT ;
FACTORIAL : '!' ;
PERCENT : '%' ;
PI : 'π' ;
EULER : 'e' ;
LAST : 'ANS' ;
SQRT : '√' ;
CBRT : '³√' ;
NROOT : 'ⁿ√' ;
SIN : 'sin' ;
COS : 'cos' ;
TAN : 'tan' ;
SINH : 'sinh' ;
COSH : 'cosh' ;
TANH : 'tanh' ;
ASIN : 'asin' ;
ACOS : 'acos' ;
ATAN : 'atan' ;
LN : 'ln' ;
LG : 'lg' ;
LB : 'lb' ;
ABS : 'ABS' ;
MOD : 'MOD' ;
NCR : 'nCr' ;
NPR : 'nPr' ;
WS : ' ' -> skip ;
// Anything else, such as a lone "E", is a token that no rule takes, so the expression has no result.
UNKNOWN : . ;

fragment EXPONENT : 'E' [+-]? [0-9]+ ;
